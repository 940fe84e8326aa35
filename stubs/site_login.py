"""Site replacement: login, registration, password reminder and the SMS codes of login and phone
verification (Login_Stat, VerificationPhoneOurSMSAction)."""
import time

from site_core import (GATE_PHONE, STATE, account_by_phone, api, find_account, issue_keys, new_account,
                  phone10, text_code)

CODES_PER_12H = 3
CODE_LIFETIME = 600


def codes_sent_last_12h(phone):
    return [m for m in STATE.outbox if m['phone'] == phone10(phone) and time.time() - m['time'] < 12 * 3600]


@api('login', login=False)
def login(req):
    acc = find_account(req.params.get('account', ''))
    if acc is None or acc['pass'] != req.params.get('pass', ''):
        return {'user_id': '0', 'error': 'Неверный логин или пароль'}
    return issue_keys(acc)


@api('check', login=False)
def check(req):
    return {'BoolRes': req.user is not None}


@api('create_user_new', login=False)
def create_user_new(req):
    email, password, phone = req.params.get('email', ''), req.params.get('pass', ''), req.params.get('phone', '')
    if '@' not in email:
        return {'BoolRes': 'false', 'Message': 'Неверный email'}
    if len(phone10(phone)) != 10:
        return {'BoolRes': 'false', 'Message': 'Неверный номер телефона'}
    if len(password) < 6:
        return {'BoolRes': 'false', 'Message': 'Пароль должен быть не короче 6 символов'}
    if find_account(email) or account_by_phone(phone):
        return {'BoolRes': 'false', 'Message': 'Пользователь с таким email или телефоном уже есть'}
    new_account(email, password, phone)
    return {'BoolRes': 'true', 'Message': 'Регистрация прошла успешно'}


@api('remmpass', login=False)
def remmpass(req):
    acc = find_account(req.params.get('email', ''))
    if acc is None or '@' not in req.params.get('email', ''):
        return {'BoolRes': 'false', 'Message': 'Пользователь с таким email не найден'}
    return {'BoolRes': 'true', 'Message': 'Пароль отправлен на ' + acc['email']}


@api('get_phone_sms_gate', login=False)
def get_phone_sms_gate(req):
    return {'file': GATE_PHONE}


# Login by an SMS the user sends: the server hands out a key, the user texts it to the gate.
PENDING = {}   # user_id -> key the user must text


@api('loginphone', login=False)
def loginphone(req):
    acc = account_by_phone(req.params.get('phone', ''))
    if acc is None:
        return {'user_id': '0', 'error': 'Пользователь с таким номером не найден'}
    key = '%04d' % (int(time.time() * 1000) % 10000)
    PENDING[acc['id']] = key
    return {'user_id': str(acc['id']), 'key_open': key, 'error': ''}


@api('getloginphone', login=False)
def getloginphone(req):
    uid = int(req.params.get('user_id', '0') or 0)
    key = req.params.get('key', '')
    acc = STATE.accounts.get(uid)
    if acc is None or PENDING.get(uid) != key:
        return {'error': 'Запрос входа не найден'}
    if any(m['phone'] == acc['phone'] and m['text'] == key for m in STATE.inbox):
        del PENDING[uid]
        return issue_keys(acc)
    return {'error': ''}


# Codes the server texts: login_our_sms and phone verification.
def send_code_reply(phone):
    if len(codes_sent_last_12h(phone)) >= CODES_PER_12H:
        return {'error': '', 'isEndOf12hSMS': True, 'smsRsTitle': 'Лимит SMS исчерпан',
                'smsRsText': 'За 12 часов можно получить не больше %d кодов. Отправьте SMS сами.' % CODES_PER_12H}
    text_code(phone)
    return {'error': '', 'isEndOf12hSMS': False, 'smsRsTitle': 'Код отправлен',
            'smsRsText': 'Мы отправили SMS с кодом на номер +7' + phone10(phone)}


@api('loginphoneoursms', login=False)
def loginphoneoursms(req):
    phone = req.json().get('Phone', '')
    acc = account_by_phone(phone)
    if acc is None:
        return {'user_id': '0', 'error': 'Пользователь с таким номером не найден'}
    return dict(send_code_reply(phone), user_id=str(acc['id']))


@api('verificationphoneoursms')
def verificationphoneoursms(req):
    phone = req.json().get('Phone', '')
    if len(phone10(phone)) != 10:
        return {'error': 'Неверный номер телефона'}
    return send_code_reply(phone)


@api('sms_our_gate', login=False)
def sms_our_gate(req):
    phone = phone10(req.params.get('phone', ''))
    sent = [m for m in STATE.outbox if m['phone'] == phone and time.time() - m['time'] < CODE_LIFETIME]
    acc = account_by_phone(phone)
    if not sent or sent[-1]['text'] != req.params.get('val', '') or acc is None:
        return {'error': 'Неверный код'}
    acc['phone_verified'] = True
    return issue_keys(acc)
