// Stand-in for the app's Parse back end: seed data (idempotent, with the fixed ids settings.plist names).
const fs = require('fs'), path = require('path');
const M = { useMasterKey: true }, data = f => JSON.parse(fs.readFileSync(path.join(__dirname, 'data', f)));
const ptr = (className, objectId) => ({ __type: 'Pointer', className, objectId });

// A quarter second of silence as an 8 kHz 8-bit mono WAV, Base64 as MarkerDetail.attachment_string.
const wav = () => {
	const n = 2000, b = Buffer.alloc(44 + n, 0x80);
	b.write('RIFF', 0); b.writeUInt32LE(36 + n, 4); b.write('WAVEfmt ', 8); b.writeUInt32LE(16, 16);
	b.writeUInt16LE(1, 20); b.writeUInt16LE(1, 22); b.writeUInt32LE(8000, 24); b.writeUInt32LE(8000, 28);
	b.writeUInt16LE(1, 32); b.writeUInt16LE(8, 34); b.write('data', 36); b.writeUInt32LE(n, 40);
	return b.toString('base64');
};

module.exports = async () => {
	const o = [], audio = wav(), at = new Date('2024-11-01T00:00:00Z'), trails = data('feed.json').trails;
	const add = (c, id, a) => o.push([c, id, a]);
	// details: [[id, type, text]]; audio and prompted details carry the audio file.
	const marker = (pid, id, name, type, lat, lon, details, trigger = '') => {
		details.forEach(([did, dt, detail], i) => add('MarkerDetail', did, Object.assign({ name, detail, type: dt, active: true, orderId: String(i + 1) },
			dt === 'text' ? {} : { attachment_string: audio })));
		add('Marker', id, { name, type, lifeSpan: 'unlimited', active: true, hidden: false, latitude: lat.toFixed(4), longitude: lon.toFixed(4),
			altitude: '3000', proximityRadius: '40', trigger_marker_id: trigger, originator_profile_id: pid,
			marker_details: details.map(d => ptr('MarkerDetail', d[0])) });
		return ptr('Marker', id);
	};
	const profile = (id, username, name, profile_type, markers, extra) => {
		add('MarkerSet', id + 'S', { name: name + ' Audibles', type: 'personal', active: true, markers });
		add('ProfilePrivate', id + 'P', { profileId: id, adult: true, marker_sets: [ptr('MarkerSet', id + 'S')] });
		add('Profile', id, Object.assign({ username, username_for_search: username.toLowerCase(), name, name_for_search: name.toLowerCase(),
			privacy: false, profile_type, active: true, tags: [], content_updated_at: at, profile_private: ptr('ProfilePrivate', id + 'P') }, extra));
	};
	for (const s of ['Win', 'Sum']) {
		const c = 'Copper' + s + '1', t = 'Trigger' + s.slice(0, 2) + '1';
		profile(c, 'copper', 'Copper Mountain', 'employee', [
			marker(c, c + 'M1', 'Summit Welcome', 'personal', 39.501, -106.15, [[c + 'D1', 'audio', 'Welcome to the summit.']]),
			marker(c, c + 'M2', 'Lift Line Tip', 'personal', 39.499, -106.152, [[c + 'D2', 'text', 'The Summit Lift line is shortest before ten.']]),
			marker(c, c + 'M3', 'First Tee', 'golf', 39.5025, -106.148, [[c + 'D3', 'audio', 'Hole one, par four.']])],
			{ featured: true, skill_level: 'expert', rider_type: 'skier', tags: ['resort'], chime_text: 'Welcome to Copper' });
		// The trigger profile: a trail_start marker per trail (named as the feed names it) and, outside
		// any set, a prompted marker for each that GPSTracker queries by trigger_marker_id.
		profile(t, 'sherpa_trails', 'Sherpa Trails', 'trigger', trails.slice(0, 2).map((tr, i) => {
			const m = `${t}M${i + 1}`, lat = 39.505 - i * 0.004;
			marker(t, `${t}Q${i + 1}`, tr.name + ' Tip', 'prompted', lat, -106.155, [[`${t}E${i + 1}`, 'prompted', `Watch for slow skiers on ${tr.name}.`]], m);
			return marker(t, m, tr.name, 'trail_start', lat, -106.155, [[`${t}D${i + 1}`, 'text', `Starting ${tr.name}.`]]);
		}), {});
	}
	data('trails.json').forEach(r => add('TrailMatrix', 'Trail' + r.trail_id, r));
	const have = new Set();
	for (const c of new Set(o.map(x => x[0]))) {
		(await new Parse.Query(c).containedIn('objectId', o.filter(x => x[0] === c).map(x => x[1])).limit(1000).find(M)).forEach(x => have.add(c + x.id));
	}
	for (const [c, id, a] of o.filter(([c, id]) => !have.has(c + id))) {
		const x = new Parse.Object(c);
		x.id = id;
		await x.save(a, M);
	}
};
