// Stand-in for the app's Parse back end: its cloud functions and the new-user profile trigger.
const fs = require('fs'), path = require('path'), crypto = require('crypto');
Parse.allowCustomObjectId = true;
const M = { useMasterKey: true }, BASE = 'http://127.0.0.1:1337';
const SEASON = process.env.SHERPA_SEASON || 'winter';
const [COPPER, OFF] = SEASON === 'summer' ? ['CopperSum1', 'CopperWin1'] : ['CopperWin1', 'CopperSum1'];
const LEVELS = ['green', 'blue', 'black', 'double black', 'extreme'];
const FIELDS = ['originator_profile_id', 'target_profile_id'];
const Q = c => new Parse.Query(c);
const def = (name, f) => Parse.Cloud.define(name, r => f(r.params));
const feed = () => JSON.parse(fs.readFileSync(path.join(__dirname, '../data/feed.json')));
// With allowCustomObjectId every object made here is given its id.
const make = (c, a) => Object.assign(new Parse.Object(c, a), { id: crypto.randomBytes(5).toString('hex') });
const obj = (c, a) => make(c, a).save(null, M);

const profile = id => Q('Profile').get(id, M);
const privateOf = id => Q('ProfilePrivate').equalTo('profileId', id)
	.include('marker_sets.markers.marker_details').first(M);
const triggerIds = async () => new Set((await Q('Profile').equalTo('profile_type', 'trigger').find(M)).map(p => p.id));
const field = f => { if (!FIELDS.includes(f)) throw new Parse.Error(Parse.Error.INVALID_QUERY, 'bad profileIdType'); return f; };
const follows = (f, id, statuses) => Q('Message').equalTo('type', 'follow').equalTo(f, id)
	.containedIn('status', statuses).descending('createdAt').limit(1000).find(M);
const pair = (o, t) => Q('Message').equalTo('type', 'follow').equalTo('originator_profile_id', o).equalTo('target_profile_id', t);
const notTrigger = async (ms, f) => { const t = await triggerIds(); return ms.filter(m => !t.has(m.get(f))); };
const visible = () => Q('Profile').equalTo('active', true).notEqualTo('objectId', OFF).notContainedIn('profile_type', ['trigger', 'deleted', 'hidden']);
const rows = r => ({ success: { rows: r } });

// Each new user gets a Profile id before the save, so sign-up's answer carries user.profile;
// the Profile, its ProfilePrivate and a first MarkerSet are made once the user exists.
Parse.Cloud.beforeSave(Parse.User, r => {
	if (!r.original && !r.object.get('profile')) {
		r.object.set('profile', make('Profile').toPointer());
	}
});
// A changed username is copied to the user's Profile, whose username the app reads as a copy of the user's.
Parse.Cloud.afterSave(Parse.User, async r => {
	const u = r.object, id = u.get('profile') && u.get('profile').id, username = u.get('username');
	const p = id && await Q('Profile').equalTo('objectId', id).first(M);
	if (p && p.get('username') !== username) await p.save({ username, username_for_search: username.toLowerCase() }, M);
	if (r.original || !id || p) return;
	const name = u.get('name') || username;
	const set = await obj('MarkerSet', { name: name + ' Audibles', type: 'personal', active: true, markers: [] });
	const pp = await obj('ProfilePrivate', { profileId: id, adult: true, marker_sets: [set] });
	await Object.assign(new Parse.Object('Profile', {
		username, username_for_search: username.toLowerCase(), name, name_for_search: name.toLowerCase(),
		privacy: false, profile_type: 'user', active: true, tags: [], content_updated_at: new Date(), profile_private: pp }), { id }).save(null, M);
});

def('retrievePublicProfileData', p => profile(p.profileId));
def('retrieveCopperData', async () => [await privateOf(COPPER)].filter(Boolean));
def('isProfileActive', async p => (await profile(p.profileId)).get('active') === true);

def('retrieveFollowData', async p => {
	const f = field(p.profileIdType);
	const ms = await follows(f, p.profileId, p.includePendingApprovals ? ['following', 'pendingapproval'] : ['following']);
	return p.excludeTriggerProfile ? notTrigger(ms, FIELDS[1 - FIELDS.indexOf(f)]) : ms;
});
def('retrievePendingFollowRequests', p => follows(field(p.profileIdType), p.originatorProfileId, ['pendingapproval']));
def('executeFollowRequest', async p => {
	const ms = await pair(p.originatorProfileId, p.targetProfileId).find(M);
	if (!p.follow) return Parse.Object.destroyAll(ms.filter(m => m.get('status') === 'pendingapproval'), M).then(() => null);
	await profile(p.targetProfileId);
	return ms[0] || obj('Message', { type: 'follow', originator_profile_id: p.originatorProfileId,
		target_profile_id: p.targetProfileId, status: 'pendingapproval' });
});
def('executeFollowAction', async p => {
	const ms = await pair(p.originatorProfileId, p.targetProfileId).find(M);
	if (!p.follow) return Parse.Object.destroyAll(ms, M).then(() => null);
	await Promise.all([profile(p.originatorProfileId), profile(p.targetProfileId)]);
	return (ms[0] || make('Message', { type: 'follow', originator_profile_id: p.originatorProfileId,
		target_profile_id: p.targetProfileId })).save({ status: 'following' }, M);
});
def('deleteFollowRequest', async p => { await (await Q('Message').get(p.messageId, M)).destroy(M); return true; });
def('isFollowing', async p => (await pair(p.originatorProfileId, p.targetProfileId).equalTo('status', 'following').first(M)) || null);

def('retrievePrivateDataCounts', async p => {
	const pp = await privateOf(p.profileId);
	const sets = (pp && pp.get('marker_sets') || []).filter(s => s && s.get('active'));
	return {
		markerCount: sets.flatMap(s => s.get('markers') || []).filter(m => m && m.get('active')).length,
		followersCount: (await notTrigger(await follows(FIELDS[1], p.profileId, ['following']), FIELDS[0])).length,
		// The trigger profile is counted: the app takes it off the own profile's count itself.
		followingCount: (await follows(FIELDS[0], p.profileId, ['following'])).length };
});
def('retrieveFeaturedProfiles', () => visible().equalTo('featured', true).find(M));
def('retrievePopularProfiles', async () => {
	const n = {};
	(await Q('Message').equalTo('type', 'follow').equalTo('status', 'following').limit(10000).find(M))
		.forEach(m => { const t = m.get('target_profile_id'); n[t] = (n[t] || 0) + 1; });
	return (await visible().limit(1000).find(M)).sort((a, b) => (n[b.id] || 0) - (n[a.id] || 0)).slice(0, 10);
});
def('executeFlagAction', async p => {
	await obj('Flag', { originator_profile_id: p.originatorProfileId, content_object_id: p.contentObjectId, content_type: p.contentType });
	return true;
});

// The resort's alerts created since the app last fetched them (the only qualifier is "new").
def('retrieveAlerts', p => Q('Alert').greaterThan('createdAt', p.sinceDate).ascending('createdAt').limit(1000).find(M));

const settings = async id => rows((await Q('ProfileSettings').equalTo('profile_id', id).find(M)).map(s => ({ receive_emails: s.get('receive_emails') })));
def('getProfileSettings', p => settings(p.profileId));
def('updateProfileSettings', async p => {
	const s = await Q('ProfileSettings').equalTo('profile_id', p.profileId).first(M);
	await (s || make('ProfileSettings', { profile_id: p.profileId, email: p.email }))
		.save(Object.assign({ user_name: p.userName, receive_emails: !!p.receiveEmails }, p.updateEmailFlag ? { email: p.email } : {}), M);
	return settings(p.profileId);
});

// Trail matrix rows: the stored TrailMatrix class, named from the lift/trail feed.
const matrix = async () => {
	const f = feed(), lift = {}, trail = {};
	f.lifts.forEach(l => lift[l.id] = l.name);
	f.trails.forEach(t => trail[t.id] = t);
	return (await Q('TrailMatrix').ascending('trail_id').find(M)).map(r => {
		const id = r.get('trail_id'), t = trail[id] || {}, tags = r.get('tags') || [], row = {
			trail_id: id, trail_name: t.name || id, terrain_level: r.get('terrain_level'), image_url: `${BASE}/images/${id}.png`,
			description: r.get('description') || '', lift_name: lift[t.lift_id] || '' };
		for (let i = 0; i < 5; i++) row['tag_' + (i + 1)] = tags[i] || '';
		return row;
	});
};
def('getTrailMatrix', async () => rows(await matrix()));

const num = (o, k) => Number(o.get ? o.get(k) : o[k]) || 0;
const runs = id => Q('StatsFile').equalTo('profile_id', id).ascending('run_time_stamp').limit(10000).find(M);
const segs = r => (Array.isArray(r.get('segment_data')) && r.get('segment_data').length ? r.get('segment_data')
	: String(r.get('trail_route_ids') || '').split('-').map(trail_id => ({ trail_id, avg_speed: num(r, 'avg_speed') })))
	.filter(s => s.trail_id && s.trail_id !== '-1');
const top = (a, k) => a.reduce((b, x) => (k(x) > k(b) ? x : b));

def('getProfileStats', async p => {
	const [m, rs] = await Promise.all([matrix(), runs(p.profileId)]);
	const ridden = new Set(rs.flatMap(r => segs(r).map(s => s.trail_id))), season_stats = {}, days = {};
	[['mountain'], ['green', 1], ['blue', 1], ['black', 1]].forEach(([k, lv]) => {
		const ts = m.filter(t => !lv || t.terrain_level === k);
		season_stats[k + '_trail_total'] = ts.length;
		season_stats[k + '_trail_count'] = ts.filter(t => ridden.has(t.trail_id)).length;
	});
	rs.forEach(r => (days[String(r.get('run_time_stamp')).slice(0, 10)] ||= []).push(r));
	const daily_stats = Object.entries(days).map(([day, d]) => {
		const by = {};
		d.flatMap(segs).forEach(s => (by[s.trail_id] ||= []).push(s));
		const [fav, fs] = Object.entries(by).sort((a, b) => b[1].length - a[1].length)[0] || ['-1', []];
		const fast = top(d, r => num(r, 'avg_speed')), long = top(d, r => num(r, 'total_distance'));
		return { day: day + 'T00:00:00.000Z', favorite_trail_id: fav, favorite_trail_run_count: fs.length,
			favorite_trail_avg_speed: fs.reduce((a, s) => a + num(s, 'avg_speed'), 0) / (fs.length || 1),
			fastest_run_name: fast.get('trail_route'), fastest_run_duration: Math.round(num(fast, 'run_time_number')),
			fastest_run_avg_speed: num(fast, 'avg_speed'), longest_run_name: long.get('trail_route'),
			longest_run_distance: num(long, 'total_distance'), longest_run_max_speed: num(long, 'max_speed') };
	});
	return { success: { season_stats, daily_stats } };
});

// Recommendations: for each trail ridden since the last reset, the closest trail (most shared tags)
// at the same, the next easier and the next harder terrain level ("-1" when there is none).
def('getRecos', async p => {
	const [m, rs, reset] = await Promise.all([matrix(), runs(p.profileId), Q('RecosReset').equalTo('profile_id', p.profileId).first(M)]);
	const since = reset ? reset.get('time_stamp') : '', out = [];
	const tags = t => [1, 2, 3, 4, 5].map(i => t['tag_' + i]).filter(Boolean);
	const pick = (t, d) => {
		const c = m.filter(x => x.trail_id !== t.trail_id && LEVELS.indexOf(x.terrain_level) === LEVELS.indexOf(t.terrain_level) + d);
		const shared = x => tags(x).filter(g => tags(t).includes(g)).length;
		return c.length ? top(c, shared).trail_id : '-1';
	};
	rs.filter(r => r.get('run_time_stamp') > since).forEach(r => {
		const time_stamp = Math.floor(Date.parse(r.get('run_time_stamp')) / 1000) || 0;
		new Set(segs(r).map(s => s.trail_id)).forEach(id => {
			const t = m.find(x => x.trail_id === id);
			if (t) out.push({ time_stamp, selected_trail_id: id, selected_trail_summary: `A ${t.terrain_level} trail off ${t.lift_name}: ${tags(t).join(', ')}.`,
				similar_trail_id: pick(t, 0), easier_trail_id: pick(t, -1), harder_trail_id: pick(t, 1) });
		});
	});
	return rows(out.reverse());
});
def('resetRecos', async p => {
	const r = await Q('RecosReset').equalTo('profile_id', p.profileId).first(M);
	await (r || make('RecosReset', { profile_id: p.profileId })).save({ time_stamp: p.timeStamp }, M);
	return true;
});
