// Stand-in for the app's Parse back end: parse-server on PostgreSQL with the app's cloud code, seed data and plain-HTTP feeds.
const express = require('express'), fs = require('fs'), path = require('path');
const D = path.join(__dirname, 'data'), RUN = path.join(__dirname, '.run'), FILES = path.join(RUN, 'files'), M = { useMasterKey: true };
process.env.PARSE_SERVER_LOGS_FOLDER = path.join(RUN, 'logs');
const { ParseServer } = require('parse-server');
fs.mkdirSync(FILES, { recursive: true });
const file = n => path.join(FILES, path.basename(n));
// Password reset mails (the login help screen) are written to .run/mail: no mail server is here.
const MAIL = path.join(RUN, 'mail');
fs.mkdirSync(MAIL, { recursive: true });
const emailAdapter = { sendMail: m => fs.promises.writeFile(path.join(MAIL, `${Date.now()}-${path.basename(m.to)}.txt`), `To: ${m.to}\nSubject: ${m.subject}\n\n${m.text}\n`) };
// Parse files (avatars, chimes, GPX, map JPEGs) are kept on disk: GridFS, the default, needs MongoDB.
const filesAdapter = { createFile: (n, d) => fs.promises.writeFile(file(n), d), deleteFile: n => fs.promises.unlink(file(n)),
	getFileData: n => fs.promises.readFile(file(n)), getFileLocation: (c, n) => `${c.mount}/files/${c.applicationId}/${encodeURIComponent(n)}` };
const esc = s => String(s).replace(/[&<>"]/g, c => `&#${c.charCodeAt(0)};`);
const page = (t, b) => `<!DOCTYPE html><html><head><meta charset="utf-8"><title>${t}</title></head><body><h1>${t}</h1>${b}</body></html>`;

(async () => {
	const server = new ParseServer({ databaseURI: process.env.DATABASE_URI, appId: 'sherpa-local', serverURL: 'http://127.0.0.1:1337/parse',
		masterKey: process.env.PARSE_MASTER_KEY || 'sherpa-local-master', cloud: path.join(__dirname, 'cloud/main.js'), filesAdapter,
		allowCustomObjectId: true, allowClientClassCreation: true, logLevel: 'warn',
		appName: 'Sherpa', publicServerURL: 'http://127.0.0.1:1337/parse', emailAdapter });
	await server.start();
	const app = express();
	app.use('/parse', server.app);
	await require('./seed')();
	app.get('/feed/sherpa.json', (q, r) => r.sendFile(path.join(D, 'feed.json')));
	app.get('/feed/snow_report.xml', (q, r) => r.type('xml').sendFile(path.join(D, 'snow_report.xml')));
	app.get('/feed/markers_hit/:id', async (q, r) => {
		const s = await new Parse.Query('ProfileStats').equalTo('profile_id', q.params.id).descending('updatedAt').first(M);
		r.json({ hits: s ? Number(s.get('total_markers_hit')) || 0 : 0 });
	});
	app.use('/images', express.static(path.join(D, 'images')));
	app.get('/pages/:code.html', (q, r) => {
		const p = JSON.parse(fs.readFileSync(path.join(D, 'pages.json')))[q.params.code];
		p ? r.send(page(p[0], `<p>${p[1]}</p>`)) : r.sendStatus(404);
	});
	// The heat / trail map page of a day: that day's runs, read with the user's session token.
	app.get('/maps/runs', async (q, r) => {
		const t = (q.query.tab === 'heatmap' ? 'Heat Map ' : 'Trail Map ') + esc(q.query.startDate || '');
		try {
			const rs = await new Parse.Query('StatsFile').equalTo('profile_id', q.query.profileId).startsWith('run_time_stamp', String(q.query.startDate || ''))
				.ascending('run_time_stamp').find({ sessionToken: q.query.token });
			r.send(page(t, `<ul>${rs.map(x => `<li>${esc(x.get('run_time_stamp'))} ${esc(x.get('trail_route'))} (${esc(x.get('run_time'))} s)</li>`).join('')}</ul>`));
		} catch (e) {
			r.status(401).send(page(t, `<p>${esc(e.message)}</p>`));
		}
	});
	app.listen(1337, '127.0.0.1', () => console.log('Parse stand-in ready on http://127.0.0.1:1337/parse'));
})().catch(e => { console.error(e); process.exit(1); });
