"""Site replacement: the SOS API codes of Sos_Stat and its request builders (SOS key, tariff and
clicks, activation, the how-it-works page, SOS photos with sos_image.php, tariff change). The SOS
server stand-in (sos_server.py) reads the keys and activation kept here.

Account fields: sos_key (hex text, the SPASS ID), sos_clicks (times of SOS calls), sos_photos (file
name -> bytes), sos_active (activated for the SOS server). The signed contract is acc['sos_dogovor']
(written by the wizard part; None means none): its 'guid' is the contract's 1c guid and its 'tarif_id'
the tariff, which a tariff change here rewrites.
"""
import base64
import binascii
import re
import time

from site_core import NEW_ACCOUNT_HOOKS, Reply, STATE, api, page

TARIFS = [
    {'id': 1, 'name': 'Базовый', 'pay_first_min': '1000', 'pay_min_for_start': '500', 'pay_in_month': '500',
     'pay_over_click': '1500', 'limit_click_in_year': 0, 'limit_click_in_month': 2, 'limit_day': 0,
     'is_visible': True, 'description': 'Два вызова экипажа в месяц.', 'is_first_pay': True},
    {'id': 2, 'name': 'Семейный', 'pay_first_min': '2000', 'pay_min_for_start': '900', 'pay_in_month': '900',
     'pay_over_click': '1200', 'limit_click_in_year': 0, 'limit_click_in_month': 5, 'limit_day': 0,
     'is_visible': True, 'description': 'Пять вызовов экипажа в месяц.', 'is_first_pay': True},
    {'id': 3, 'name': 'Разовый', 'pay_first_min': '300', 'pay_min_for_start': '300', 'pay_in_month': '300',
     'pay_over_click': '2000', 'limit_click_in_year': 1, 'limit_click_in_month': 0, 'limit_day': 0,
     'is_visible': True, 'description': 'Один вызов экипажа в год.', 'is_first_pay': False},
]

HOW_IT_WORKS = ('<h3>Как работает кнопка SOS</h3><p>Удерживайте кнопку SOS три секунды. Приложение передаст '
                'ваше местоположение на пульт охраны, и к вам выедет экипаж Группы Быстрого Реагирования.</p>'
                '<p>Пока экипаж в пути, приложение передаёт ваше местоположение каждые несколько секунд.</p>')


@NEW_ACCOUNT_HOOKS.append
def sos_account(acc):
    acc.update(sos_key='', sos_clicks=[], sos_photos={}, sos_active=False)
    acc.setdefault('sos_dogovor', None)
    if acc['login'] == 'demo':
        # The seeded account is a customer whose SOS service is already activated.
        acc.update(sos_key='0123456789abcdef', sos_active=True)


def sos_id(key):
    """The 8-byte SPASS ID of a key, as the app's str_to_UUID8 makes it."""
    return bytes.fromhex(key[:16]).ljust(8, b'\0')


def account_by_sos_id(ident):
    return next((a for a in STATE.accounts.values() if a.get('sos_key') and sos_id(a['sos_key']) == ident), None)


def tarif(tid):
    return next((t for t in TARIFS if str(t['id']) == str(tid)), None)


def tarif_of(acc):
    return tarif((acc.get('sos_dogovor') or {}).get('tarif_id'))


def clicks_this_month(acc):
    now = time.localtime()
    return len([t for t in acc['sos_clicks'] if time.localtime(t)[:2] == now[:2]])


def key_tarif_click(acc):
    """The reply of get_sos_click / reg_sos_click: SosKeyTarifClickJSON."""
    dog = acc.get('sos_dogovor') or {}
    reply = {'key': {'user_id': str(acc['id']), 'key': acc['sos_key'], 'guid_1c_object': '',
                     'guid_1c_dogovor': dog.get('guid', '')},
             'click': {'count': str(clicks_this_month(acc))}}
    t = tarif_of(acc)
    if t:
        reply['tarif_info'] = {k: (str(v).lower() if isinstance(v, bool) else str(v)) for k, v in t.items()}
    return reply


@api('get_sos_click')
def get_sos_click(req):
    return key_tarif_click(req.user)


@api('reg_sos_click')
def reg_sos_click(req):
    acc = req.user
    if acc['sos_key'] and req.params.get('key', '').lower() == acc['sos_key'] and acc.get('sos_dogovor'):
        acc['sos_clicks'].append(time.time())
    return key_tarif_click(acc)


@api('set_sos_key')
def set_sos_key(req):
    acc, key = req.user, req.params.get('key', '').lower()
    if not acc['sos_key'] and re.fullmatch('([0-9a-f]{2}){1,8}', key) and account_by_sos_id(sos_id(key)) is None:
        acc['sos_key'] = key
    return key_tarif_click(acc)['key']


@api('activate_sos')
def activate_sos(req):
    acc = req.user
    if not acc.get('sos_dogovor'):
        return {'BoolRes': 'false', 'Message': 'Договор SOS не заключён'}
    if not acc['sos_key']:
        return {'BoolRes': 'false', 'Message': 'Ключ SOS не задан'}
    acc['sos_active'] = True
    return {'BoolRes': 'true', 'Message': 'SOS активирован'}


@api('change_sos_tarif')
def change_sos_tarif(req):
    acc, new = req.user, tarif(req.params.get('tarif', ''))
    if not acc.get('sos_dogovor'):
        return {'BoolRes': 'false', 'Message': 'Договор SOS не заключён'}
    if new is None or not new['is_visible']:
        return {'BoolRes': 'false', 'Message': 'Тариф не найден'}
    if new is tarif_of(acc):
        return {'BoolRes': 'false', 'Message': 'Этот тариф уже подключён'}
    acc['sos_dogovor']['tarif_id'] = new['id']
    return {'BoolRes': 'true', 'Message': 'Тариф изменён на «%s»' % new['name']}


@api('get_sos_how_it_work')
def get_sos_how_it_work(req):
    return {'html': HOW_IT_WORKS}


IMAGE_TYPES = {b'\xff\xd8\xff': ('jpg', 'image/jpeg'), b'\x89PNG': ('png', 'image/png'),
               b'RIFF': ('webp', 'image/webp'), b'GIF8': ('gif', 'image/gif')}


def image_type(data):
    return next((t for magic, t in IMAGE_TYPES.items() if data.startswith(magic)), None)


@api('get_sos_photo_list')
def get_sos_photo_list(req):
    return [{'file': name} for name in req.user['sos_photos']]


@api('upload_sos_photo')
def upload_sos_photo(req):
    try:
        data = base64.b64decode(req.json().get('img', ''), validate=True)
    except (ValueError, binascii.Error):
        return {'file': '', 'error': 'Неверные данные изображения'}
    kind = image_type(data)
    if kind is None:
        return {'file': '', 'error': 'Файл не является изображением'}
    photos = req.user['sos_photos']
    name = 'sos_%d_%d.%s' % (req.user['id'], int(time.time() * 1000), kind[0])
    photos[name] = data
    return {'file': name}


@api('delete_sos_photo')
def delete_sos_photo(req):
    if req.user['sos_photos'].pop(req.params.get('file', ''), None) is None:
        return {'BoolRes': 'false', 'Message': 'Фото не найдено'}
    return {'BoolRes': 'true', 'Message': ''}


@page('/sos_image.php')
def sos_image(req):
    data = req.user['sos_photos'].get(req.params.get('img', ''))
    if data is None:
        raise Reply(404, 'no such image')
    return image_type(data)[1], data
