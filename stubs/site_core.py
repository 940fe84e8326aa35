"""Replacement of the app's site (json_mobile_api, avatar.php, sos_image.php, sos_image_doc.php)
for runs and tests on this machine. This file is the core: the HTTP server, the accounts with their
login keys (checked on every call that carries them) and the SMS gate stand-in. The API codes live in
the site_*.py modules beside it, each registering its handlers with @api.

SMS gate stand-in: a code the server would text is kept in an outbox that GET /sms/outbox?phone=<phone>
shows; an SMS the user sends to the gate's number is posted to /sms/inbox (from=<phone>&text=<text>).
"""
import json
import random
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

GATE_PHONE = '+79000000000'
LOCK = threading.RLock()
HANDLERS = {}        # API_code -> (function, needs_login)
PAGES = {}           # path -> function(request) for the *.php pages
NEW_ACCOUNT_HOOKS = []


class State:
    def __init__(self):
        self.accounts = {}     # user_id -> account dict
        self.next_id = 1
        self.outbox = []       # texts the server "sent": {phone, text, time}
        self.inbox = []        # texts users sent to the gate: {phone, text, time}


STATE = State()


def phone10(phone):
    """The last ten digits, as the app's phoneWithOutP7 keeps them."""
    digits = ''.join(c for c in str(phone) if c.isdigit())
    return digits[-10:]


def new_account(email, password, phone, login=None):
    with LOCK:
        uid = STATE.next_id
        STATE.next_id += 1
        acc = {'id': uid, 'login': login or email, 'email': email, 'pass': password, 'phone': phone10(phone),
               'phone_verified': False, 'first_name': '', 'middl_name': '', 'last_name': '', 'sex': '',
               'avatar': '', 'key_open': '', 'key_secret': ''}
        STATE.accounts[uid] = acc
        for hook in NEW_ACCOUNT_HOOKS:
            hook(acc)
        return acc


def find_account(name):
    name = name.strip().lower()
    for acc in STATE.accounts.values():
        if name and name in (acc['login'].lower(), acc['email'].lower()) or (len(phone10(name)) == 10 and phone10(name) == acc['phone']):
            return acc
    return None


def account_by_phone(phone):
    p = phone10(phone)
    return next((a for a in STATE.accounts.values() if p and a['phone'] == p), None)


def issue_keys(acc):
    """The account's login keys, made at its first login; the reply shape LoginKeyJSON reads."""
    if not acc['key_open']:
        acc['key_open'] = secrets.token_hex(16)
        acc['key_secret'] = secrets.token_hex(16)
    return {'user_id': str(acc['id']), 'key_open': acc['key_open'], 'key_secret': acc['key_secret'], 'error': ''}


def logged_in(params):
    acc = STATE.accounts.get(int(params.get('user_id', '0') or 0) if str(params.get('user_id', '0')).isdigit() else 0)
    if acc and acc['key_open'] and params.get('user_key') == acc['key_open']:
        return acc
    return None


def text_code(phone):
    """The server texts a six-digit code to the phone: it lands in the outbox."""
    code = '%06d' % random.randint(0, 999999)
    STATE.outbox.append({'phone': phone10(phone), 'text': code, 'time': time.time()})
    return code


def api(code, login=True):
    def register(fn):
        HANDLERS[code] = (fn, login)
        return fn
    return register


def page(path):
    def register(fn):
        PAGES[path] = fn
        return fn
    return register


class Request:
    def __init__(self, handler, path, params, body):
        self.handler, self.path, self.params, self.body = handler, path, params, body
        self.user = None

    def json(self):
        return json.loads(self.body.decode('utf-8') or '{}')


class Reply(Exception):
    """Raised by a handler to answer with an HTTP status (the app's error listener path)."""
    def __init__(self, status, text=''):
        self.status, self.text = status, text


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):
        pass

    def answer(self, status, body, content_type='application/json; charset=utf-8'):
        if isinstance(body, (dict, list)):
            body = json.dumps(body, ensure_ascii=False)
        if isinstance(body, str):
            body = body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_any(self):
        url = urlparse(self.path)
        params = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        length = int(self.headers.get('Content-Length') or 0)
        body = self.rfile.read(length) if length else b''
        if self.headers.get('Content-Type', '').startswith('application/x-www-form-urlencoded'):
            params.update({k: v[-1] for k, v in parse_qs(body.decode('utf-8'), keep_blank_values=True).items()})
        req = Request(self, url.path, params, body)
        try:
            with LOCK:
                result = self.route(req)
        except Reply as r:
            return self.answer(r.status, r.text, 'text/plain; charset=utf-8')
        if isinstance(result, tuple):
            self.answer(200, result[1], result[0])
        else:
            self.answer(200, result)

    do_GET = do_POST = handle_any

    def route(self, req):
        path = req.path.rstrip('/')
        if path.endswith('/json_mobile_api'):
            entry = HANDLERS.get(req.params.get('API_code', ''))
            if entry is None:
                raise Reply(404, 'unknown API_code')
            fn, needs_login = entry
            req.user = logged_in(req.params)
            if needs_login and req.user is None:
                raise Reply(403, 'login keys refused')
            return fn(req)
        if path == '/sms/outbox':
            p = phone10(req.params.get('phone', ''))
            return [m for m in STATE.outbox if not p or m['phone'] == p]
        if path == '/sms/inbox':
            STATE.inbox.append({'phone': phone10(req.params.get('from', '')), 'text': req.params.get('text', '').strip(), 'time': time.time()})
            return {'BoolRes': True}
        if path in PAGES:
            req.user = logged_in(req.params)
            if req.user is None:
                raise Reply(403, 'login keys refused')
            return PAGES[path](req)
        raise Reply(404, 'not found')


def serve(host, port):
    server = ThreadingHTTPServer((host, port), Handler)
    threading.Thread(target=server.serve_forever, daemon=True).start()
    return server
