// Stand-in for the backend's cloud code: the cloud function `smsValidationTwilio` and the SMS
// gateway behind it. Instead of sending a text message it records it in the outbox (../outbox.js)
// that index.js serves at GET /sms/outbox.
const crypto = require('crypto');
const outbox = require('../outbox');

// TwilioCodes.SMS_FROM_NUMBER and TwilioCodes.SMS_NUMBER_CONFIRM_CODE of the app
const SMS_FROM_NUMBER = '+15550100000';
const SMS_NUMBER_CONFIRM_CODE = 'Thank you for registration. Yours, Example Service';

Parse.Cloud.define('smsValidationTwilio', async req => {
    const number = req.params.number;
    if (!number) {
        throw 'No phone number given.';
    }
    const code = String(crypto.randomInt(100000, 1000000));
    const user = await new Parse.Query(Parse.User).equalTo('username', number).first({useMasterKey: true});
    if (user) {
        user.setPassword(code);
        await user.save(null, {useMasterKey: true});
    }
    outbox.push({to: number, from: SMS_FROM_NUMBER, text: SMS_NUMBER_CONFIRM_CODE + ' ' + code, date: new Date().toISOString()});
    return 'SMS sent!';
});

