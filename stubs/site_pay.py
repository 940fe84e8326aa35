"""Site replacement: payments (PayAlfabank_Stat). The user's orders (contracts with debt, balance and
auto-payment state, kept per account), the merchant settings of each organisation that takes card
payments at the gateway (pay_gateway.py), and the site's side of auto-payment: registration (hands
out the order number for the gateway's register.do) and cancelling.

The SOS order is shown while acc['sos_dogovor'] (written by the wizard part) is set; it reads that
dict's keys guid (or guid_1c_dogovor), dogovor, name, pay_first_min and pay_in_month. Nothing here
ever marks a payment as made: the gateway stand-in never reports one.
"""
import itertools

from pay_gateway import MERCHANTS
from site_core import NEW_ACCOUNT_HOOKS, api

# organizaciya_id -> organisation; merchant None: the organisation takes no card payments.
ORGS = {
    '1': {'name': 'ООО "Охранное агентство"', 'inn': '7701000001', 'merchant': 'guard-merchant'},
    '2': {'name': 'ООО "Служба SOS"', 'inn': '7701000002', 'merchant': 'sos-merchant'},
    '3': {'name': 'ТСЖ "Дом"', 'inn': '7701000003', 'merchant': None},
}
NUMBERS = itertools.count(1)


def new_order(acc, dogovor_id, org, name, dogovor, abonent_pay, dolg, requrent_pay_en, is_sos=False):
    return {'dogovor_id': dogovor_id, 'organizaciya_id': org, 'user_id': str(acc['id']), 'name': name,
            'dogovor': dogovor, 'organizaciya': ORGS[org]['name'], 'dolg': dolg, 'avans': '0',
            'abonent_pay': abonent_pay, 'licevoy_schet': '%06d' % int(dogovor_id), 'guid': 'guid-' + dogovor_id,
            'object_guid': '', 'object_key': '', 'is_sos': is_sos, 'is_RegularPayActive': False,
            'requrent_pay_en': requrent_pay_en, 'requrent': None}


def starting_orders(acc):
    base = acc['id'] * 100
    acc.setdefault('pay_orders', [
        new_order(acc, str(base + 1), '1', 'Охрана квартиры', 'П%07d (Договор № %d)' % (base + 1, base + 1), '1500.00', '1500', True),
        new_order(acc, str(base + 2), '3', 'Обслуживание дома', 'Д%07d (Договор № %d)' % (base + 2, base + 2), '800.00', '800', False),
    ])


NEW_ACCOUNT_HOOKS.append(starting_orders)


def orders(acc):
    """The account's orders; the SOS one exists while the account has a signed SOS contract."""
    sos = acc.get('sos_dogovor')
    listed = [o for o in acc['pay_orders'] if not o['is_sos']]
    if sos:
        guid = str(sos.get('guid') or sos.get('guid_1c_dogovor') or '')
        order = next((o for o in acc['pay_orders'] if o['is_sos'] and o['guid'] == guid), None)
        if order is None:
            dogovor_id = str(acc['id'] * 100 + 50 + sum(o['is_sos'] for o in acc['pay_orders']))
            order = new_order(acc, dogovor_id, '2', str(sos.get('name') or 'SOS'), str(sos.get('dogovor') or 'Договор SOS'),
                              str(sos.get('pay_in_month') or '0'), str(sos.get('pay_first_min') or '0'), True, is_sos=True)
            order['guid'] = guid
            acc['pay_orders'].append(order)
        listed.append(order)
    return listed


def find_order(acc, dogovor_id):
    return next((o for o in orders(acc) if o['dogovor_id'] == dogovor_id), None)


def order_reply(o):
    reply = {k: v for k, v in o.items() if k != 'requrent'}
    reply['balance'] = ('-%sр.' % o['dolg']) if float(o['dolg']) > 0 else '0р.'
    reply['requrent_pay_message'] = ('Авто платеж %s р. в месяц подключен, ожидает оплаты' % o['abonent_pay']) if o['requrent'] else ''
    return reply


@api('get_pay_orders')
def get_pay_orders(req):
    return [order_reply(o) for o in orders(req.user)]


@api('get_pay_merchant')
def get_pay_merchant(req):
    org_ids = sorted({o['organizaciya_id'] for o in orders(req.user)})
    return [{'organizaciya_id': i, 'inn': ORGS[i]['inn'], 'userName': ORGS[i]['merchant'], 'password': MERCHANTS[ORGS[i]['merchant']]}
            for i in org_ids if ORGS[i]['merchant']]


@api('reg_requrent_pay')
def reg_requrent_pay(req):
    body = req.json()
    order = find_order(req.user, str(body.get('dogovor', '')))
    if order is None:
        return {'BoolRes': 'false', 'Message': 'Договор не найден'}
    if not order['requrent_pay_en']:
        return {'BoolRes': 'false', 'Message': 'Авто платеж по этому договору недоступен'}
    if body.get('inn') != ORGS[order['organizaciya_id']]['inn']:
        return {'BoolRes': 'false', 'Message': 'Неверные данные организации'}
    if not str(body.get('amount', '')).isdigit() or int(body['amount']) <= 0:
        return {'BoolRes': 'false', 'Message': 'Неверная сумма'}
    if order['requrent']:
        return {'BoolRes': 'true', 'Message': 'Авто платеж уже подключен', 'orderNumber': ''}
    order['requrent'] = {'orderNumber': 'AP%s-%d' % (order['dogovor_id'], next(NUMBERS)), 'client_id': str(body.get('client_id', '')),
                         'amount': body['amount'], 'auto_amount': str(body.get('auto_amount', ''))}
    return {'BoolRes': 'true', 'Message': '', 'orderNumber': order['requrent']['orderNumber']}


@api('cancel_requrent_pay')
def cancel_requrent_pay(req):
    order = find_order(req.user, req.params.get('dogovor_id', ''))
    if order is None:
        return {'BoolRes': 'false', 'Message': 'Договор не найден'}
    if not order['requrent']:
        return {'BoolRes': 'false', 'Message': 'Авто платеж не подключен'}
    order['requrent'] = None
    order['is_RegularPayActive'] = False
    return {'BoolRes': 'true', 'Message': 'Авто платеж отключен'}
