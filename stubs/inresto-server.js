// Stand-in for the InResto server (admin/catering/events API), written from the app's callers
// (LoginInteractor, Interactor, CateringController, EventModel, IDinePosRequest).
// Plain Node.js 20, no packages. Keeps its data in memory, seeded from a JSON file at start.
// Usage: node stubs/inresto-server.js [port=8765] [dataFile=stubs/inresto-data.json]
'use strict';
const http = require('node:http');
const fs = require('node:fs');
const path = require('node:path');
const crypto = require('node:crypto');
const { unescapeXml } = require('./xml');

const port = Number(process.argv[2] || 8765);
const dataFile = process.argv[3] || path.join(__dirname, 'inresto-data.json');
const data = loadData(dataFile);
const sessions = new Map(); // sid -> { email, restId }

// Relative times in the data file become epoch ms at load:
// {minutesAgo[, daysAgo]} -> now minus that (kept inside the current UTC day when daysAgo is 0),
// {daysFromNow} -> local midnight of today plus that many days.
function loadData(file) {
    const now = Date.now();
    const dayStart = Math.floor(now / 86400000) * 86400000;
    const resolve = (v) => {
        if (Array.isArray(v)) return v.map(resolve);
        if (v === null || typeof v !== 'object') return v;
        const keys = Object.keys(v);
        if (keys.length && keys.every((k) => k === 'minutesAgo' || k === 'daysAgo')) {
            const t = now - (v.minutesAgo || 0) * 60000 - (v.daysAgo || 0) * 86400000;
            return !v.daysAgo && t < dayStart ? dayStart + 60000 : t;
        }
        if (keys.length === 1 && keys[0] === 'daysFromNow') {
            const d = new Date(now);
            return new Date(d.getFullYear(), d.getMonth(), d.getDate() + v.daysFromNow).getTime();
        }
        const out = {};
        for (const k of keys) out[k] = resolve(v[k]);
        return out;
    };
    return resolve(JSON.parse(fs.readFileSync(file, 'utf8')));
}

function send(res, code, body, headers = {}) {
    const text = JSON.stringify(body);
    res.writeHead(code, Object.assign({ 'Content-Type': 'application/json; charset=utf-8',
        'Content-Length': Buffer.byteLength(text) }, headers));
    res.end(text);
}
const fail = (res, code, msg) => send(res, code, { status: code, msg });

function sessionOf(req) {
    const m = /(?:^|;\s*)sid=([^;]+)/.exec(req.headers.cookie || '');
    return m ? sessions.get(m[1]) : undefined;
}
const accountOf = (s) => data.accounts.find((a) => a.email === s.email);
const ownsRestaurant = (acc, id) => acc.restaurants.includes(id) && data.restaurants[id] !== undefined;
// The session's current restaurant: set by getRestaurantConfig, else the account's first one.
function currentRestaurant(s) {
    const id = s.restId || accountOf(s).restaurants[0];
    return id ? data.restaurants[id] : undefined;
}

function findOrder(acc, id, restId) {
    const ids = ownsRestaurant(acc, restId) ? [restId, ...acc.restaurants] : acc.restaurants;
    for (const r of ids) {
        const o = (data.restaurants[r].orders || []).find((x) => x._id === id);
        if (o) return o;
    }
    return undefined;
}

// Parses the POS GetMenuCard_xml reply (or a bare <MenuCard>) into item objects.
function parseMenu(text) {
    const wrapped = /<GetMenuCard_xmlResult>([\s\S]*?)<\/GetMenuCard_xmlResult>/.exec(text);
    const xml = wrapped ? unescapeXml(wrapped[1]) : text;
    const items = [];
    for (const m of xml.matchAll(/<Item>([\s\S]*?)<\/Item>/g)) {
        const field = (name) => {
            const f = new RegExp('<' + name + '>([\\s\\S]*?)</' + name + '>').exec(m[1]);
            return f ? unescapeXml(f[1].trim()) : '';
        };
        items.push({ ItemCode: field('ItemCode'), SitemCode: field('SitemCode'), Name: field('Name'),
            Rate: Number(field('Rate')), Uom: field('Uom') });
    }
    return items;
}

const isInt = (v) => Number.isInteger(v);

const routes = {
    // 1. login
    'POST /admin/': (req, res, body) => {
        const acc = data.accounts.find((a) => a.email === String(body.username || '').trim().toLowerCase());
        if (!acc || acc.password !== body.password) {
            return send(res, 200, { result_code: 0, client_msg: 'Invalid username or password' });
        }
        const sid = crypto.randomBytes(16).toString('hex');
        sessions.set(sid, { email: acc.email, restId: null });
        send(res, 200, { result_code: 1, client_msg: 'Welcome' }, { 'Set-Cookie': 'sid=' + sid + '; Path=/' });
    },
    // 2. migration status of the account's outlet
    'GET /admin/fetchOutletMigrationStatus': (req, res, body, s) => {
        const acc = accountOf(s);
        if (!acc.enabled) return send(res, 200, { status: 100, msg: 'Your account is not enabled' });
        if (!acc.outlet) return send(res, 200, { status: 404, msg: 'No outlet is linked to this account' });
        send(res, 200, { status: 200, restaurant: acc.outlet });
    },
    // 3. the account's restaurants
    'GET /admin/getrestonames': (req, res, body, s) => {
        send(res, 200, accountOf(s).restaurants.map((id) => ({ _id: id, name: data.restaurants[id].name })));
    },
    // 4. employees of an outlet of the account
    'GET /admin/getEmployees': (req, res, body, s, q) => {
        const id = q.get('outletId');
        if (!ownsRestaurant(accountOf(s), id)) return fail(res, 404, 'Unknown outlet ' + id);
        send(res, 200, data.restaurants[id].employees || []);
    },
    // 5. restaurant config; makes it the session's current restaurant
    'GET /admin/getRestaurantConfig': (req, res, body, s, q) => {
        const id = q.get('restId');
        if (!ownsRestaurant(accountOf(s), id)) return fail(res, 404, 'Unknown restaurant ' + id);
        s.restId = id;
        send(res, 200, { status: 200, config: data.restaurants[id].config });
    },
    // 6. live catering orders of the current restaurant in [start, end] (UTC), status < 3
    'GET /admin/catering/getliveOrders': (req, res, body, s, q) => {
        const parse = (v) => (v && /^\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d(\.\d+)?Z$/.test(v) ? Date.parse(v) : NaN);
        const start = parse(q.get('start')), end = parse(q.get('end'));
        if (Number.isNaN(start) || Number.isNaN(end)) return fail(res, 400, 'start and end must be yyyy-MM-ddTHH:mm:ss.SSSZ');
        const rest = currentRestaurant(s);
        const list = ((rest && rest.orders) || [])
            .filter((o) => o.time >= start && o.time <= end && o.status < 3)
            .sort((a, b) => a.time - b.time);
        send(res, 200, list);
    },
    // 7. order status change
    'POST /client/updateOrderStatus': (req, res, body, s) => {
        const o = findOrder(accountOf(s), body._id, body.restoUqId);
        if (!o) return fail(res, 404, 'Unknown order ' + body._id);
        const status = Number(body.status);
        if (!isInt(status) || status < 0 || status > 4) return fail(res, 400, 'Bad status ' + body.status);
        const now = Date.now();
        o.status = status;
        o.modified_time = now;
        if (status === 1) {
            o.accepted_time = now;
            if (body.est_delv_time !== undefined) o.est_delv_time = Number(body.est_delv_time);
        }
        if (status === 2) o.dispatched_time = now;
        if (status === 3) o.delv_time = now;
        if (status === 4) {
            o.cnl_time = now;
            if (body.cancel_reason !== undefined) o.cancel_reason = Number(body.cancel_reason);
        }
        send(res, 200, { status: 200, _id: o._id });
    },
    // 8. delivery address
    'GET /admin/getDeliveryAddress': (req, res, body, s, q) => {
        const a = data.addresses[q.get('addressId')];
        if (!a) return fail(res, 404, 'Unknown address ' + q.get('addressId'));
        send(res, 200, a);
    },
    // 9. events of the current restaurant
    'GET /admin/events': (req, res, body, s) => {
        const rest = currentRestaurant(s);
        send(res, 200, (rest && rest.events) || []);
    },
    // 10. a guest's reservation status
    'POST /admin/events/updateGuestStatus': (req, res, body, s) => {
        const acc = accountOf(s);
        const status = Number(body.rsrvStatus);
        if (!isInt(status) || body.rsrvStatus === null || body.rsrvStatus === '') return fail(res, 400, 'Bad rsrvStatus');
        for (const r of acc.restaurants) {
            const ev = (data.restaurants[r].events || []).find((e) => e._id === body.eventId);
            const g = ev && ev.guests.find((x) => x._id === body.guestId);
            if (g) {
                g.rsrvStatus = status;
                g.modifiedtime = Date.now();
                return send(res, 200, { status: 200 });
            }
        }
        fail(res, 404, 'Unknown event or guest');
    },
    // 11. POS menu card pushed by the app, stored on the restaurant
    'POST /admin/parseandaddidinemenu': (req, res, body, s) => {
        if (!ownsRestaurant(accountOf(s), body.restId)) return fail(res, 404, 'Unknown restaurant ' + body.restId);
        if (typeof body.menu !== 'string') return fail(res, 400, 'menu must be the GetMenuCard_xml reply text');
        const items = parseMenu(body.menu);
        data.restaurants[body.restId].menu = items;
        send(res, 200, { status: 200, count: items.length });
    },
};

const server = http.createServer((req, res) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
        const url = new URL(req.url.replace(/\/{2,}/g, '/'), 'http://localhost');
        const route = routes[req.method + ' ' + url.pathname];
        if (!route) return fail(res, 404, 'No such endpoint: ' + req.method + ' ' + url.pathname);
        const text = Buffer.concat(chunks).toString('utf8');
        let body = {};
        try {
            if (text.trim()) body = JSON.parse(text);
        } catch (e) {
            return fail(res, 400, 'Body is not JSON');
        }
        if (body === null || typeof body !== 'object') body = {};
        const s = sessionOf(req);
        if (url.pathname !== '/admin/' && !s) return fail(res, 401, 'Not logged in');
        try {
            route(req, res, body, s, url.searchParams);
        } catch (e) {
            console.error(e);
            fail(res, 500, String(e.message || e));
        }
    });
});
server.listen(port, '127.0.0.1', () => console.log('inresto-server listening on ' + port));
