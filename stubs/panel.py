# Stand-in for the provider's "panel" HTTP server, which the app reads all its data from and which can't be had here.
# Usage: python3 stubs/panel.py PORT [DATA_FILE]   (DATA_FILE defaults to panel.json beside this script)
# Binds 127.0.0.1 only. Every reply is computed from DATA_FILE, read again at each request. Login and restore are the
# subscription check: they always refuse. EPG schedules repeat every day in UTC; times are epoch seconds.
import json
import os
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), 'panel.json')
ITEMS = {'live': 'channels', 'movie': 'movies', 'serie': 'series'}  # key of the playable items in a category
TYPES = {1: 'live', 2: 'movie', 3: 'serie'}  # bouquet category types


class NotFound(Exception):
    """Unknown path or id: 404."""


def walk(cats):
    """Every category, each parent before its children."""
    for c in cats:
        yield c
        yield from walk(c.get('list', []))


def category(d, kind, cid):
    c = next((c for c in walk(d[kind]) if c['id'] == cid), None)
    if c is None:
        raise NotFound(cid)
    return c


def items(cat, kind):
    """The items of a category and of its sub-categories."""
    return cat.get(ITEMS[kind], []) + [i for sub in cat.get('list', []) for i in items(sub, kind)]


def index(d, kind):
    """id -> item over the whole tree of one kind; 'episode' indexes every serie's episodes."""
    if kind == 'episode':
        return {e['id']: e for s in index(d, 'serie').values() for e in s['episodes']}
    return {i['id']: i for c in walk(d[kind]) for i in c.get(ITEMS[kind], [])}


def find(d, kind, iid):
    item = index(d, kind).get(iid)
    if item is None:
        raise NotFound(iid)
    return item


def category_out(c):
    out = {'id': c['id'], 'name': c['name'], 'icon': c.get('icon', '')}
    if c.get('list'):
        out['list'] = [category_out(s) for s in c['list']]
    return out


def item_out(kind, i):
    out = {'id': i['id'], 'name': i['name'], 'icon': i.get('icon', '')}
    if kind == 'movie':
        out['year'] = str(i['year'])
    elif kind == 'serie':
        out['year'] = i['date'].split('-')[0]
    if kind != 'live' and 'rating' in i:  # a missing rating stays missing
        out['rating'] = i['rating']
    return out


def epg(channel, now):
    """Current and next programme of the channel's daily schedule (UTC) around now."""
    progs = sorted(channel.get('schedule', []), key=lambda p: p['start'])
    if not progs:
        return {}
    day = now - now % 86400
    occ = [(day + k * 86400 + int(p['start'][:2]) * 3600 + int(p['start'][3:5]) * 60, p)
           for k in (-1, 0, 1, 2) for p in progs]
    i = max(j for j, (t, _) in enumerate(occ) if t <= now)
    (s0, cur), (s1, nxt), (s2, _) = occ[i], occ[i + 1], occ[i + 2]
    return {'current': cur['title'], 'desc_current': cur.get('desc', ''), 'start_current': s0, 'end_current': s1,
            'next': nxt['title'], 'desc_next': nxt.get('desc', ''), 'start_next': s1, 'end_next': s2}


def route(d, path, q, base):
    """(status, body, content type) for one GET; raises NotFound for unknown paths and ids."""
    def num():
        try:
            return int(q.get('id', ''))
        except ValueError:
            raise NotFound('id')

    if path == '/api/login':  # the subscription check: no code path accepts
        code = q.get('code', '')
        if not code:
            return 200, {'status': 2, 'message': 'No activation code was sent'}, None
        return 200, {'status': 0, 'message': 'Code %s has no active subscription (MAC %s, serial %s, model %s)'
                     % (code, q.get('mac', ''), q.get('sn', ''), q.get('model', ''))}, None
    if path == '/api/restore':
        mac = q.get('mac') or q.get('ethmac')
        if not mac:
            return 200, {'status': 2, 'message': 'No MAC address was sent'}, None
        return 200, {'status': 0, 'message': 'No subscription is registered for MAC %s (serial %s, model %s)'
                     % (mac, q.get('sn', ''), q.get('model', ''))}, None
    if path == '/api/bouquets':
        out = []
        for b in d['bouquets']:
            cats = []
            for ref in b['categories']:
                c = category(d, TYPES[ref['type']], ref['id'])
                cats.append({'id': c['id'], 'name': c['name'], 'icon': c.get('icon', ''), 'type': ref['type']})
            out.append({'id': b['id'], 'name': b['name'], 'icon': b.get('icon', ''),
                        'background': b.get('background', ''), 'categories': cats})
        return 200, out, None
    if path == '/api/update':
        u = d['update']
        return 200, {'version': u['version'], 'min_version': u['min_version'], 'url': base + '/files/update.apk'}, None
    if path == '/files/update.apk':
        return 200, d['update']['content'].encode(), 'application/vnd.android.package-archive'

    parts = path.strip('/').split('/')
    if len(parts) == 3 and parts[0] == 'api' and parts[1] in ITEMS:
        kind, what = parts[1], parts[2]
        if what == 'categories':
            return 200, [category_out(c) for c in d[kind]], None
        if (kind, what) in (('live', 'streams'), ('movie', 'streams'), ('serie', 'list')):
            return 200, [item_out(kind, i) for i in items(category(d, kind, num()), kind)], None
        if what == 'latest' and kind != 'live':
            newest = sorted(index(d, kind).values(), key=lambda i: i['added'], reverse=True)
            return 200, [item_out(kind, i) for i in newest], None
        if what == 'link':
            target = 'episode' if kind == 'serie' else kind
            iid = find(d, target, num())['id']
            return 200, '%s/stream/%s/%d' % (base, target, iid), 'text/plain; charset=utf-8'
        if (kind, what) == ('live', 'epg'):
            return 200, epg(find(d, 'live', num()), int(time.time())), None
        if (kind, what) == ('serie', 'details'):
            s = find(d, 'serie', num())
            keys = ('id', 'date', 'genre', 'cast', 'director', 'plot', 'tmdb_id', 'rating')
            return 200, {k: s[k] for k in keys if k in s}, None
        if (kind, what) == ('serie', 'episodes'):
            eps = sorted(find(d, 'serie', num())['episodes'], key=lambda e: (e['season'], e['episode']))
            return 200, [{'id': e['id'], 'name': e['name'], 'oname': e.get('oname', ''), 'icon': e.get('icon', ''),
                          'season': e['season'], 'episode': e['episode']} for e in eps], None
    if len(parts) == 3 and parts[0] == 'stream' and parts[1] in ('live', 'movie', 'episode'):
        try:
            i = find(d, parts[1], int(parts[2]))
        except ValueError:
            raise NotFound(parts[2])
        s = i['stream']
        return 200, {'title': i['name'], 'length': 0 if parts[1] == 'live' else s['length'],
                     'width': s['width'], 'height': s['height']}, None
    raise NotFound(path)


class Panel(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, status, body, ctype=None):
        if isinstance(body, str):
            body = body.encode()
        elif not isinstance(body, bytes):
            body, ctype = json.dumps(body).encode(), 'application/json'
        self.send_response(status)
        self.send_header('Content-Type', ctype or 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = url.path.rstrip('/') or '/'
        if path.startswith('/api/') and path not in ('/api/login', '/api/restore') and not q.get('token'):
            return self.reply(401, {'error': 'token required'})
        with open(DATA, encoding='utf-8') as f:
            d = json.load(f)
        base = 'http://' + (self.headers.get('Host') or '127.0.0.1:%d' % self.server.server_port)
        try:
            self.reply(*route(d, path, q, base))
        except NotFound:
            self.reply(404, {'error': 'not found'})


if __name__ == '__main__':
    port = int(sys.argv[1])
    server = ThreadingHTTPServer(('127.0.0.1', port), Panel)
    print('panel ready on %d' % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
