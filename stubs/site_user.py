"""Site replacement: the user's profile (User_Stat): profile data and phone, push token, avatar
(avatar.php), password change, phone verification by an SMS the user texts to the gate, the SOS
contracts list with read_dogovor_pdf, and the scans of documents (sos_image_doc.php)."""
import base64
import binascii
import secrets
import time

from site_core import NEW_ACCOUNT_HOOKS, STATE, Reply, account_by_phone, api, page, phone10


def start(acc):
    acc.update(push_token='', avatar_bytes=None, scans={}, scan_next=1, verify_code='')
    acc.setdefault('contracts', {})


NEW_ACCOUNT_HOOKS.append(start)


def ok(message=''):
    return {'BoolRes': 'true', 'Message': message}


def refused(message):
    return {'BoolRes': 'false', 'Message': message}


def image_type(data):
    if data.startswith(b'\x89PNG'):
        return 'image/png'
    if data.startswith(b'\xff\xd8'):
        return 'image/jpeg'
    return 'application/octet-stream'


def image_ext(data):
    return {'image/png': 'png', 'image/jpeg': 'jpg'}.get(image_type(data), 'bin')


def posted_image(req):
    try:
        data = base64.b64decode(req.json().get('img', ''), validate=True)
    except (ValueError, binascii.Error):
        data = b''
    return data


def check_texted_code(acc):
    """The phone is verified once the user has texted the code from it to the gate."""
    code = acc['verify_code']
    if code and any(m['phone'] == acc['phone'] and m['text'] == code for m in STATE.inbox):
        acc['phone_verified'] = True
        acc['verify_code'] = ''


@api('get_user_info')
def get_user_info(req):
    acc = req.user
    check_texted_code(acc)
    return {'id': str(acc['id']), 'login': acc['login'], 'email': acc['email'], 'avatar': acc['avatar'],
            'sex': acc['sex'], 'first_name': acc['first_name'], 'middl_name': acc['middl_name'],
            'last_name': acc['last_name'],
            'arr_info': [{'id': 1, 'propert': 'телефон', 'value': '+7' + acc['phone'],
                          'is_verified': 'true' if acc['phone_verified'] else 'false'}]}


@api('update_push_token')
def update_push_token(req):
    token = req.params.get('token', '')
    if not token:
        return refused('Пустой токен')
    req.user['push_token'] = token
    return ok()


@api('save_user_info')
def save_user_info(req):
    acc, p = req.user, req.params
    names = {k: p.get(k, '').strip() for k in ('first_name', 'middl_name', 'last_name')}
    if any(len(v) < 2 for v in names.values()):
        return refused('Укажите фамилию, имя и отчество')
    phone = phone10(p.get('phone', ''))
    if len(phone) != 10:
        return refused('Неверный номер телефона')
    other = account_by_phone(phone)
    if other is not None and other is not acc:
        return refused('Этот номер телефона уже используется')
    acc.update(names)
    if phone != acc['phone']:
        acc.update(phone=phone, phone_verified=False, verify_code='')
    return ok('Данные сохранены')


@api('post_avatar')
def post_avatar(req):
    data = posted_image(req)
    if not data:
        return refused('Нет изображения')
    acc = req.user
    acc['avatar_bytes'] = data
    acc['avatar'] = '/images/users/%d.%s' % (acc['id'], image_ext(data))
    return dict(ok(), file=acc['avatar'])


@page('/avatar.php')
def avatar(req):
    data = req.user['avatar_bytes']
    if not data:
        raise Reply(404, 'no avatar')
    return image_type(data), data


@api('change_pass')
def change_pass(req):
    password = req.params.get('pass', '')
    if len(password) < 6:
        return refused('Пароль должен быть не короче 6 символов')
    req.user['pass'] = password
    return ok('Пароль изменен')


@api('phone_verified')
def phone_verified(req):
    acc = req.user
    if phone10(req.params.get('phone', '')) != acc['phone']:
        return refused('Номер не совпадает с номером в профиле')
    if acc['phone_verified']:
        return refused('Номер телефона уже подтвержден')
    acc['verify_code'] = '%06d' % secrets.randbelow(1000000)
    return dict(ok(), file=acc['verify_code'])


@api('send_sms')
def send_sms(req):
    acc = req.user
    if phone10(req.params.get('phone', '')) != acc['phone'] or not req.params.get('sms', '').strip():
        return refused('Не удалось отправить SMS')
    STATE.inbox.append({'phone': acc['phone'], 'text': req.params['sms'].strip(), 'time': time.time()})
    return ok()


@api('get_dogovor_list')
def get_dogovor_list(req):
    return [{'file': name} for name in sorted(req.user.setdefault('contracts', {}))]


@api('read_dogovor_pdf')
def read_dogovor_pdf(req):
    data = req.user.setdefault('contracts', {}).get(req.params.get('file', ''))
    if data is None:
        raise Reply(404, 'no such contract')
    return 'application/pdf', data


@api('get_scan_doc_list')
def get_scan_doc_list(req):
    return [{'file': name} for name in req.user['scans']]


@api('upload_scan_doc')
def upload_scan_doc(req):
    data = posted_image(req)
    if not data:
        return refused('Нет изображения')
    acc = req.user
    name = 'scan_%d.%s' % (acc['scan_next'], image_ext(data))
    acc['scan_next'] += 1
    acc['scans'][name] = data
    return dict(ok(), file=name)


@api('delete_scan_doc')
def delete_scan_doc(req):
    if req.user['scans'].pop(req.params.get('file', ''), None) is None:
        return refused('Файл не найден')
    return ok()


@page('/sos_image_doc.php')
def sos_image_doc(req):
    data = req.user['scans'].get(req.params.get('img', ''))
    if data is None:
        raise Reply(404, 'no such scan')
    return image_type(data), data
