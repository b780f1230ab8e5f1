// Stand-in for the app's backend on 127.0.0.1:1337: the real parse-server (npm, pinned in
// package-lock.json) on the private PostgreSQL cluster that start.sh runs, plus
//   - empty file uploads, which stock parse-server refuses ("Invalid file upload.") but the app
//     makes at sign-up (an empty avatar.png);
//   - the SMS gateway's outbox (filled by cloud/main.js): GET /sms/outbox[?to=<number>], DELETE /sms/outbox;
//   - the payment service (billing, it never charges): POST /pay/pay answers {"status":"unpaid"},
//     unless a test called POST /pay/control/next-paid first: then the next payment only succeeds.
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const express = require('express');
const {ParseServer} = require('parse-server');
const {handleParseHeaders, handleParseErrors} = require('parse-server/lib/middlewares');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const outbox = require('./outbox');

// The files adapter keeps files under <cwd>/files, parse-server its logs under <cwd>/logs.
const runDir = path.join(__dirname, 'run');
fs.mkdirSync(runDir, {recursive: true});
process.chdir(runDir);

const parseServer = new ParseServer({
    appId: 'delfast',
    clientKey: 'delfast-client',
    restAPIKey: 'delfast-client',
    masterKey: 'delfast-master',
    serverURL: 'http://127.0.0.1:1337/parse',
    databaseURI: process.env.DATABASE_URI || 'postgres://delfast:delfast@127.0.0.1:55432/delfast',
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    allowClientClassCreation: true,
    filesAdapter: new FSFilesAdapter(),
    fileUpload: {enableForPublic: true, enableForAnonymousUser: true},
    // Users readable by all, as the app's backend had them: the login screen looks a phone up before
    // anyone is logged in, clients list couriers (parse-server 6+ makes new users private by default)
    enforcePrivateUsers: false,
    // ... with their e-mail, which the app shows to other users (couriers' and clients' details); parse-server
    // hides it from all but the user himself unless the owner's exemption is off and no field is protected
    protectedFields: {_User: {'*': []}},
    protectedFieldsOwnerExempt: false,
});

// Parse's "Add" appends, keeping order and repeats: the app pairs a task's whoTake[i] with whoTakePrice[i].
// parse-server's PostgreSQL array_add (created at start) drops repeats and reorders, so it is replaced once started.
const arrayAdd = `CREATE OR REPLACE FUNCTION array_add("array" jsonb, "values" jsonb) RETURNS jsonb
    LANGUAGE sql IMMUTABLE STRICT AS $function$ SELECT "array" || "values"; $function$`;

// Empty uploads: stored through parse-server's own files controller (same adapter, same naming),
// so that its GET /parse/files/delfast/<name> serves them. Any other upload goes on to parse-server.
const emptyFiles = express.Router();
emptyFiles.post('/files/:filename',
    express.raw({type: () => true, limit: '20mb'}),
    (req, res, next) => next(req.body && req.body.length ? 'route' : undefined),
    handleParseHeaders,
    async (req, res, next) => {
        const filesController = req.config.filesController;
        const error = filesController.validateFilename(req.params.filename);
        if (error) {
            return next(error);
        }
        try {
            const saved = await filesController.createFile(req.config, req.params.filename, Buffer.alloc(0), req.get('Content-Type'), {});
            res.status(201).set('Location', saved.url).json({url: saved.url, name: saved.name});
        } catch (e) {
            next(e);
        }
    },
    handleParseErrors);

const app = express();

app.get('/sms/outbox', (req, res) => {
    res.json(req.query.to ? outbox.filter(sms => sms.to === req.query.to) : outbox);
});
app.delete('/sms/outbox', (req, res) => {
    outbox.length = 0;
    res.status(204).end();
});

let nextPaid = false;
app.post('/pay/control/next-paid', (req, res) => {
    nextPaid = true;
    res.json({nextPaid: true});
});
app.post('/pay/pay', express.text({type: () => true}), (req, res) => {
    let payment;
    try {
        payment = JSON.parse(req.body);
    } catch (e) {
        return res.status(400).json({status: 'error', err_description: 'Invalid JSON.'});
    }
    if (!nextPaid) {
        return res.json({status: 'unpaid'});
    }
    nextPaid = false;
    res.json({status: 'success', payment_id: crypto.randomUUID(), amount: payment.amount});
});
app.use('/pay', (req, res) => res.status(404).json({error: 'Not found.'}));

parseServer.start().then(() => parseServer.config.databaseController.adapter._client.none(arrayAdd)).then(() => {
    app.use('/parse', emptyFiles, parseServer.app);
    app.listen(1337, '127.0.0.1', () => console.log('parse-server stand-in on http://127.0.0.1:1337/parse'));
}).catch(e => {
    console.error(e);
    process.exit(1);
});
