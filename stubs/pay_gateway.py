"""Replacement of the payment gateway (its REST API under /payment/rest/ and its payment form page),
a BILLING STAND-IN: it checks the merchant's userName/password, registers orders (register.do hands
out a formUrl), keeps the cards bound to each client (getBindings.do, unBindCard.do) and binds a card
when the form is submitted with saving on. It NEVER reports a payment as made: every order stays
registered and unpaid, and the form page ends with "not paid" whatever is entered.
"""
import json
import threading
import uuid
from http.server import ThreadingHTTPServer
from html import escape

import site_core

PORT = 8781

# The merchants' accounts at the gateway (the site hands the same settings to the app).
MERCHANTS = {'guard-merchant': 'guard-pass-1', 'sos-merchant': 'sos-pass-2'}


class State:
    def __init__(self):
        self.host = '127.0.0.1'
        self.orders = {}        # orderId -> registered order (status 0 = registered, not paid)
        self.bindings = {}      # bindingId -> {userName, clientId, card fields}


STATE = State()


def error(code, message):
    return {'errorCode': code, 'errorMessage': message}


def merchant_ok(p):
    return p.get('userName') in MERCHANTS and MERCHANTS[p.get('userName')] == p.get('password')


def binding_reply(b):
    return {k: b[k] for k in ('bindingId', 'maskedPan', 'expiryDate', 'paymentWay', 'displayLabel', 'bindingCategory', 'clientId')}


def get_bindings(p):
    if not p.get('clientId'):
        return error('4', 'Не указан clientId')
    found = [binding_reply(b) for b in STATE.bindings.values()
             if b['userName'] == p['userName'] and b['clientId'] == p['clientId']]
    if not found:
        return error('2', 'Информация не найдена')
    return {'errorCode': '0', 'errorMessage': 'Успешно', 'bindings': found}


def register(p):
    number = p.get('orderNumber', '')
    if not number:
        return error('4', 'Номер заказа не может быть пуст')
    if any(o['userName'] == p['userName'] and o['orderNumber'] == number for o in STATE.orders.values()):
        return error('1', 'Заказ с таким номером уже обработан')
    if not p.get('amount', '').isdigit() or int(p['amount']) <= 0:
        return error('4', 'Сумма заказа указана неверно')
    if not p.get('returnUrl'):
        return error('4', 'URL возврата не может быть пуст')
    binding = STATE.bindings.get(p.get('bindingId', '')) if p.get('bindingId') else None
    if p.get('bindingId') and (binding is None or binding['userName'] != p['userName'] or binding['clientId'] != p.get('clientId')):
        return error('2', 'Связка не найдена')
    try:
        params = json.loads(p['jsonParams']) if p.get('jsonParams') else {}
    except ValueError:
        return error('4', 'Неверный формат jsonParams')
    order_id = str(uuid.uuid4())
    STATE.orders[order_id] = {'orderId': order_id, 'userName': p['userName'], 'orderNumber': number, 'amount': int(p['amount']),
                              'description': p.get('description', ''), 'clientId': p.get('clientId', ''),
                              'features': p.get('features', ''), 'bindingId': p.get('bindingId', ''),
                              'returnUrl': p['returnUrl'], 'jsonParams': params, 'status': 0}
    return {'orderId': order_id, 'formUrl': 'http://%s:%d/payment/merchants/form?mdOrder=%s' % (STATE.host, PORT, order_id)}


def unbind_card(p):
    b = STATE.bindings.get(p.get('bindingId', ''))
    if b is None or b['userName'] != p['userName']:
        return error('2', 'Связка не найдена')
    del STATE.bindings[p['bindingId']]
    return {'errorCode': '0', 'errorMessage': 'Успешно'}


REST = {'getBindings.do': get_bindings, 'register.do': register, 'unBindCard.do': unbind_card}


def form_page(order):
    amount = '%d.%02d' % divmod(order['amount'], 100)
    binding = STATE.bindings.get(order['bindingId'])
    if binding:
        card = '<p>Карта %s</p><input name="cvc" placeholder="CVC">' % escape(binding['maskedPan'])
    else:
        checked = ' checked' if 'FORCE_CREATE_BINDING' in order['features'] else ''
        card = ('<input name="pan" placeholder="Номер карты"><input name="expiry" placeholder="ММ/ГГ">'
                '<input name="cvc" placeholder="CVC"><label><input type="checkbox" name="save"%s> Сохранить карту</label>' % checked)
    return ('<html><body><h3>%s</h3><p>Сумма: %s р.</p><form method="post">%s<button>Оплатить</button></form></body></html>'
            % (escape(order['description']), amount, card))


def submit_form(order, p):
    """The form submitted: a new card is bound when saving is on; the payment itself is never made."""
    pan = ''.join(c for c in p.get('pan', '') if c.isdigit())
    expiry = p.get('expiry', '').replace('/', '')
    if not order['bindingId'] and (len(pan) != 16 or len(expiry) != 4 or not expiry.isdigit()):
        return '<html><body><p>Неверные данные карты</p></body></html>'
    if not order['bindingId'] and p.get('save') and order['clientId']:
        binding_id = str(uuid.uuid4())
        STATE.bindings[binding_id] = {'bindingId': binding_id, 'userName': order['userName'], 'clientId': order['clientId'],
                                      'maskedPan': pan[:6] + '**' + pan[-4:], 'displayLabel': pan[:6] + 'XXXXXX' + pan[-4:],
                                      'expiryDate': '20' + expiry[2:] + expiry[:2], 'paymentWay': 'CARD', 'bindingCategory': 'C'}
    return ('<html><body><p>Платёж не проведён: это тестовый шлюз, он не списывает деньги.</p>'
            '<a href="%s">Вернуться в магазин</a></body></html>' % escape(order['returnUrl']))


class Handler(site_core.Handler):
    """The site's HTTP handling (query and form parameters, JSON or (type, body) answers) with the gateway's paths."""

    def route(self, req):
        p = req.params
        method = req.path[len('/payment/rest/'):] if req.path.startswith('/payment/rest/') else None
        if method in REST:
            return REST[method](p) if merchant_ok(p) else error('5', 'Доступ запрещён')
        if req.path == '/payment/merchants/form' and p.get('mdOrder') in STATE.orders:
            order = STATE.orders[p['mdOrder']]
            page = submit_form(order, p) if self.command == 'POST' else form_page(order)
            return 'text/html; charset=utf-8', page
        raise site_core.Reply(404, 'not found')


def serve(host):
    STATE.host = host
    server = ThreadingHTTPServer((host, PORT), Handler)
    threading.Thread(target=server.serve_forever, daemon=True).start()
    return server
