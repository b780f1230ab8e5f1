// Stand-in for the SMS gateway's outbox: the text messages the backend has "sent", kept in memory
// (shared by cloud/main.js, which adds to it, and index.js, which serves it at /sms/outbox).
module.exports = [];
