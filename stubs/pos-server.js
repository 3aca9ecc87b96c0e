// Stand-in for the iDineSmart POS (SOAP 1.1 and 1.2 web services), written from the app's caller
// pos/IDinePosRequest.java. Plain Node.js 20, no packages.
// Keeps users, shift menus, menu cards, tables and orders in memory, seeded from a JSON file at start.
// Usage: node stubs/pos-server.js [port=8766] [dataFile=stubs/pos-data.json]
'use strict';
const http = require('node:http');
const fs = require('node:fs');
const path = require('node:path');
const crypto = require('node:crypto');
const { unescapeXml } = require('./xml');

const port = Number(process.argv[2] || 8766);
const data = JSON.parse(fs.readFileSync(process.argv[3] || path.join(__dirname, 'pos-data.json'), 'utf8'));
const tokens = new Set();

// Which operations each service path offers.
const services = {
    '/iDineSmart/idinePOSService.asmx': ['AuthenticateUser', 'GetShiftMenuNumber', 'GetMenuCard_xml', 'CreateOrder'],
    '/iDineSmart/Order.asmx': ['seatcustomer'],
    '/iDineSmart_Inresto/Order.asmx': ['GetAllTableDetail'],
};
const needsToken = ['GetShiftMenuNumber', 'GetMenuCard_xml', 'CreateOrder'];
const SOAP11 = 'http://schemas.xmlsoap.org/soap/envelope/';
const SOAP12 = 'http://www.w3.org/2003/05/soap-envelope';

const escapeXml = (s) => String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
// Text of the first element with this local name (any prefix), XML-unescaped; undefined if absent.
function field(xml, name) {
    const m = new RegExp('<(?:[\\w.-]+:)?' + name + '(?:\\s[^>]*)?>([\\s\\S]*?)</(?:[\\w.-]+:)?' + name + '>').exec(xml);
    return m ? unescapeXml(m[1]) : undefined;
}

function envelope(soap12, inner) {
    return '<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" ' +
        'xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:soap="' + (soap12 ? SOAP12 : SOAP11) + '"><soap:Body>' +
        inner + '</soap:Body></soap:Envelope>';
}
function reply(res, soap12, status, inner) {
    const text = envelope(soap12, inner);
    res.writeHead(status, { 'Content-Type': (soap12 ? 'application/soap+xml' : 'text/xml') + '; charset=utf-8',
        'Content-Length': Buffer.byteLength(text) });
    res.end(text);
}
const result = (res, soap12, op, text) => reply(res, soap12, 200,
    '<' + op + 'Response xmlns="http://tempuri.org/"><' + op + 'Result>' + escapeXml(text) + '</' + op + 'Result></' + op + 'Response>');
const fault = (res, soap12, msg) => reply(res, soap12, 500, soap12
    ? '<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang="en">' +
      escapeXml(msg) + '</soap:Text></soap:Reason></soap:Fault>'
    : '<soap:Fault><faultcode>soap:Client</faultcode><faultstring>' + escapeXml(msg) + '</faultstring></soap:Fault>');

function currentMenuNumber() {
    const d = new Date();
    const hhmm = String(d.getHours()).padStart(2, '0') + ':' + String(d.getMinutes()).padStart(2, '0');
    const shift = data.shifts.find((s) => s.start <= hhmm && hhmm < s.end) || data.shifts[0];
    return shift.menuNumber;
}
function menuCardXml(items) {
    return '<MenuCard>' + items.map((i) => '<Item><ItemCode>' + escapeXml(i.ItemCode) + '</ItemCode><SitemCode>' +
        escapeXml(i.SitemCode) + '</SitemCode><Name>' + escapeXml(i.Name) + '</Name><Rate>' + i.Rate +
        '</Rate><Uom>' + escapeXml(i.Uom) + '</Uom></Item>').join('') + '</MenuCard>';
}
function parseJson(text) {
    try {
        return text === undefined ? undefined : JSON.parse(text);
    } catch (e) {
        return undefined;
    }
}

// Each operation answers the text of its <opResult>, or throws {fault} for a SOAP Fault.
const ops = {
    AuthenticateUser: (xml) => {
        const user = data.users.find((u) => u.UserName === field(xml, 'UserName') && u.Password === field(xml, 'Password'));
        if (!user) return 'Invalid user or password';
        const token = crypto.randomBytes(16).toString('hex');
        tokens.add(token);
        return token;
    },
    GetShiftMenuNumber: () => String(currentMenuNumber()),
    GetMenuCard_xml: (xml) => {
        const number = (field(xml, 'menuNumber') || '').trim();
        const items = data.menus[number];
        if (!items) throw { fault: 'No menu card ' + number };
        return menuCardXml(items);
    },
    seatcustomer: (xml) => {
        const cust = parseJson(field(xml, 'custdetails'));
        if (!cust || typeof cust !== 'object') return 'Error: custdetails is not JSON';
        const table = data.tables.find((t) => t.TableName === cust.tables);
        if (!table) return 'Error: no table ' + cust.tables;
        const pax = Number(cust.pax);
        if (!Number.isInteger(pax) || pax < 1) return 'Error: pax must be a positive number';
        if (table.Status === 'Occupied' && cust.update !== true) return 'Error: table ' + table.TableName + ' is occupied';
        Object.assign(table, { Status: 'Occupied', CustomerName: String(cust.customerName || ''), Pax: pax,
            CustomerPhone: String(cust.customerPhone || '') });
        return 'Success: ' + table.TableName + ' seated';
    },
    GetAllTableDetail: () => JSON.stringify(data.tables.map((t) =>
        ({ TableName: t.TableName, Status: t.Status, CustomerName: t.CustomerName, Pax: t.Pax }))),
    CreateOrder: (xml) => {
        const cust = parseJson(field(xml, 'custdetails'));
        const items = parseJson(field(xml, 'orderItems'));
        if (!cust || typeof cust !== 'object') return 'Error: custdetails is not JSON';
        if (!Array.isArray(items) || items.length === 0) return 'Error: orderItems must be a non-empty JSON array';
        const menu = data.menus[currentMenuNumber()] || [];
        for (const it of items) {
            if (!menu.some((m) => m.ItemCode === String(it.ItemCode))) return 'Error: unknown ItemCode ' + it.ItemCode;
            if (!(Number(it.Qty) > 0)) return 'Error: Qty must be positive for ItemCode ' + it.ItemCode;
        }
        const orderNo = String(data.nextOrderNumber++);
        data.orders.push({ orderNo, ordertype: field(xml, 'ordertype'), infshortcode: field(xml, 'infshortcode'),
            cashierCode: field(xml, 'cashierCode'), custdetails: cust, items, createdAt: Date.now() });
        return orderNo;
    },
};

const server = http.createServer((req, res) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
        const xml = Buffer.concat(chunks).toString('utf8');
        const url = new URL(req.url.replace(/\/{2,}/g, '/'), 'http://localhost');
        const soap12 = xml.includes(SOAP12);
        const offered = services[url.pathname];
        if (!offered) {
            res.writeHead(404, { 'Content-Type': 'text/plain' });
            return res.end('No such service: ' + url.pathname + '\n');
        }
        if (req.method !== 'POST') return fault(res, soap12, 'Use POST');
        const action = (req.headers.soapaction || '').replace(/"/g, '') ||
            (/action="?([^";]+)/.exec(req.headers['content-type'] || '') || [])[1] || '';
        const bodyElement = (/<(?:[\w.-]+:)?Body[^>]*>\s*<(?:[\w.-]+:)?([\w.-]+)/.exec(xml) || [])[1];
        const op = url.searchParams.get('op') || action.split('/').pop() || bodyElement;
        if (!offered.includes(op)) return fault(res, soap12, 'Unknown operation ' + op + ' on ' + url.pathname);
        if (needsToken.includes(op) && !tokens.has(req.headers.token)) return fault(res, soap12, 'Invalid or missing Token');
        try {
            result(res, soap12, op, ops[op](xml));
        } catch (e) {
            if (e && e.fault) return fault(res, soap12, e.fault);
            console.error(e);
            fault(res, soap12, 'Server error: ' + e);
        }
    });
});
server.listen(port, '127.0.0.1', () => console.log('pos-server listening on ' + port));
