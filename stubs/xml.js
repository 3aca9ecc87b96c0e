// XML text helpers shared by the stand-in servers of stubs/.
'use strict';

// Undoes XML escaping: the five named entities and numeric character references.
function unescapeXml(s) {
    return s.replace(/&(lt|gt|quot|apos|amp|#(\d+)|#x([0-9a-fA-F]+));/g, (m, n, dec, hex) =>
        dec ? String.fromCodePoint(Number(dec)) : hex ? String.fromCodePoint(parseInt(hex, 16))
            : { lt: '<', gt: '>', quot: '"', apos: "'", amp: '&' }[n]);
}

module.exports = { unescapeXml };
