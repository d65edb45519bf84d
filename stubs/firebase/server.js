// Stand-in for the Firebase realtime database that the app's firebase-client 2.5.2 talks to:
// the served npm firebase-server, in memory, on this machine. Usage: node server.js <port>
const FirebaseServer = require('firebase-server');

const port = parseInt(process.argv[2] || '5000', 10);
// The name is the host the client is told to use for later connections, so it must be this one.
// rest: also takes REST reads and writes (GET/PUT/PATCH/DELETE <path>.json), as the app's backend sends.
const server = new FirebaseServer({port: port, rest: true}, 'localhost:' + port);
console.log('firebase stand-in listening on ' + port);

function stop() {
  server.close(() => process.exit(0));
}
process.on('SIGTERM', stop);
process.on('SIGINT', stop);
