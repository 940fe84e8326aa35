"""Site replacement: the SOS contract wizard (SOSWizard_Stat, and get_dogovor_pdf that PDFDoc_Stat's URL
loads): the tariffs, the wizard record kept per account, the contract PDF made from that record, and
signing it either by a code the server texts or by an SMS the user sends to the gate.

Account fields: wizard (the last record sent, with its id and sign_key), wizard_code (the signing code
texted last). A signed contract is put into acc['contracts'][file] (its PDF, listed by the user part)
and acc['sos_dogovor'] = {number, dogovor, guid, tarif_id, name, pay_first_min, pay_in_month, date,
file, wizard_id, signed_by}, which the SOS part (guid, tarif_id) and the payment part read.
"""
import itertools
import secrets
import time

from site_core import NEW_ACCOUNT_HOOKS, STATE, Reply, api, phone10, text_code
from site_login import CODE_LIFETIME, CODES_PER_12H, codes_sent_last_12h
from site_sos import TARIFS, tarif

RECORD_IDS = itertools.count(1)


@NEW_ACCOUNT_HOOKS.append
def wizard_account(acc):
    acc.update(wizard=None, wizard_code=None)
    acc.setdefault('contracts', {})
    acc.setdefault('sos_dogovor', None)


def ok(message):
    return {'BoolRes': 'true', 'Message': message}


def refused(message, **extra):
    return dict({'BoolRes': 'false', 'Message': message}, **extra)


@api('get_sos_tarifi')
def get_sos_tarifi(req):
    # The wizard's parser reads the two flags as 0/1.
    return [{k: int(v) if isinstance(v, bool) else v for k, v in t.items()} for t in TARIFS]


@api('set_dogovor_wizard')
def set_dogovor_wizard(req):
    """Keeps the record sent (DogovorWizardJSON); changed data is a new record with a new id and sign_key."""
    acc, rec = req.user, req.json()
    t = tarif(rec.get('TarifId'))
    try:
        time.strptime(str(rec.get('strBirthday', '')), '%Y-%m-%d')
    except ValueError:
        return {}
    if t is None or not t['is_visible']:
        return {}
    old = acc['wizard']
    data = {k: v for k, v in rec.items() if k not in ('id', 'sign_key')}
    if old is None or {k: v for k, v in old.items() if k not in ('id', 'sign_key')} != data:
        rid = next(RECORD_IDS)
        acc['wizard'] = dict(data, id=rid, sign_key='SOS%d-%04d' % (rid, secrets.randbelow(10000)))
        acc['wizard_code'] = None
    return acc['wizard']


@api('get_dogovor_wizard')
def get_dogovor_wizard(req):
    return req.user['wizard'] or {}


@api('get_dogovor_pdf')
def get_dogovor_pdf(req):
    acc = req.user
    if acc['wizard'] is None:
        raise Reply(404, 'no contract data')
    return 'application/pdf', contract_pdf(acc['wizard'], signed(acc))


# ---- signing


def signed(acc):
    """The contract dict when the account's current record is signed, else None."""
    dog, rec = acc.get('sos_dogovor'), acc['wizard']
    return dog if dog and rec and dog.get('wizard_id') == rec['id'] else None


def sign(acc, how):
    rec = acc['wizard']
    t = tarif(rec['TarifId'])
    number = 'SOS-%06d' % rec['id']
    dog = {'number': number, 'dogovor': '%s (Договор № %d)' % (number, rec['id']), 'guid': 'sos-guid-%d' % rec['id'],
           'tarif_id': t['id'], 'name': 'SOS: ' + t['name'], 'pay_first_min': t['pay_first_min'],
           'pay_in_month': t['pay_in_month'], 'date': time.strftime('%Y-%m-%d'), 'file': 'dogovor_%s.pdf' % number,
           'wizard_id': rec['id'], 'signed_by': how}
    acc['sos_dogovor'] = dog
    acc.setdefault('contracts', {})[dog['file']] = contract_pdf(rec, dog)
    return dog


@api('request_sign_dogovor_sms')
def request_sign_dogovor_sms(req):
    acc = req.user
    if acc['wizard'] is None:
        return refused('Данные договора не найдены', isEndOf12hSMS=False)
    if len(codes_sent_last_12h(acc['phone'])) >= CODES_PER_12H:
        return refused('За 12 часов можно получить не больше %d кодов. Подпишите договор своим SMS.' % CODES_PER_12H,
                       isEndOf12hSMS=True)
    acc['wizard_code'] = {'code': text_code(acc['phone']), 'time': time.time(), 'wizard_id': acc['wizard']['id']}
    return dict(ok('Мы отправили SMS с кодом на номер +7' + acc['phone']), isEndOf12hSMS=False)


@api('sign_dogovor_sms')
def sign_dogovor_sms(req):
    acc, sent = req.user, req.user['wizard_code']
    if (sent is None or acc['wizard'] is None or sent['wizard_id'] != acc['wizard']['id']
            or time.time() - sent['time'] > CODE_LIFETIME or req.params.get('key', '').strip() != sent['code']):
        return refused('Неверный код')
    acc['wizard_code'] = None
    sign(acc, 'code')
    return ok('Договор подписан')


@api('get_sos_dogovor_sms')
def get_sos_dogovor_sms(req):
    """The last SMS the phone sent to the gate (SosDogovorSmsJSON); the record's sign_key signs it."""
    acc, phone = req.user, phone10(req.params.get('phone', ''))
    if phone != acc['phone']:
        return {'id': 0}
    sms = [(i + 1, m) for i, m in enumerate(STATE.inbox) if m['phone'] == phone]
    if not sms:
        return {'id': 0}
    sms_id, m = sms[-1]
    rec = acc['wizard']
    found = rec['id'] if rec and m['text'] == rec['sign_key'] else 0
    if found and not signed(acc):
        sign(acc, 'sms')
    return {'id': sms_id, 'wizard_find_id': found, 'date': time.strftime('%Y-%m-%d %H:%M:%S', time.localtime(m['time'])),
            'phone': phone, 'sms': m['text'], 'is_dogovor_create': 1 if found else 0}


# ---- the contract PDF: one A4 page, Helvetica, Cyrillic written in Latin letters

LATIN = dict(zip('абвгдеёжзийклмнопрстуфхцчшщъыьэюя',
                 ['a', 'b', 'v', 'g', 'd', 'e', 'e', 'zh', 'z', 'i', 'y', 'k', 'l', 'm', 'n', 'o', 'p', 'r', 's', 't',
                  'u', 'f', 'kh', 'ts', 'ch', 'sh', 'shch', '', 'y', '', 'e', 'yu', 'ya']))


def latin(text):
    out = []
    for c in str(text):
        low = c.lower()
        if low in LATIN:
            out.append(LATIN[low].capitalize() if c != low else LATIN[low])
        else:
            out.append(c if ' ' <= c <= '~' else ('No.' if c == '№' else '?'))
    return ''.join(out).replace('\\', '\\\\').replace('(', '\\(').replace(')', '\\)')


def contract_lines(rec, dog):
    fio = lambda p: ' '.join(p.get(k, '') for k in ('last_name', 'first_name', 'middl_name'))
    doc = lambda p: '%s, vydan %s, %s' % (p.get('SeriyaNomer', ''), p.get('DateVidachi', ''), p.get('KemVidano', ''))
    addr = lambda p: ', '.join(v for v in (p.get('Gorod', ''), p.get('Ulica', ''), p.get('Dom', ''),
                                          p.get('Kvartira') and 'кв. ' + p['Kvartira']) if v)
    t = tarif(rec['TarifId']) or {}
    lines = ['DOGOVOR na okazanie uslug SOS No. SOS-%06d' % rec['id'], '',
             'Zakazchik: ' + fio(rec.get('zakazchik_F_I_O', {})),
             'Pasport: ' + doc(rec.get('passport', {})),
             'Registratsiya: ' + addr(rec.get('propiska', {})),
             'Telefon: +7' + phone10(rec.get('phone', '')),
             'Data rozhdeniya: ' + rec.get('strBirthday', '')]
    if fio(rec.get('child_F_I_O', {})).strip():
        lines += ['Rebenok: ' + fio(rec['child_F_I_O']) + ' (' + rec.get('child_is_my', '') + ')',
                  'Svidetelstvo o rozhdenii: ' + doc(rec.get('svidetelstvoRogdeni', {})),
                  'Registratsiya rebenka: ' + addr(rec.get('propiska_child', {}))]
    lines += ['', 'Tarif: %s, %s rub. v mesyats, pervyy platezh %s rub.' % (
        t.get('name', ''), t.get('pay_in_month', ''), t.get('pay_first_min', '')), '']
    lines.append('Podpisan %s (%s)' % (dog['date'], 'kod iz SMS' if dog['signed_by'] == 'code' else 'SMS zakazchika')
                 if dog else 'Ne podpisan. Kod dlya podpisi: ' + rec['sign_key'])
    return lines


def contract_pdf(rec, dog):
    text = 'BT /F1 11 Tf 50 790 Td 16 TL\n' + ''.join('(%s) Tj T*\n' % latin(l) for l in contract_lines(rec, dog)) + 'ET'
    stream = text.encode('latin-1')
    objects = [b'<< /Type /Catalog /Pages 2 0 R >>',
               b'<< /Type /Pages /Kids [3 0 R] /Count 1 >>',
               b'<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>',
               b'<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>',
               b'<< /Length %d >>\nstream\n' % len(stream) + stream + b'\nendstream']
    pdf, offsets = bytearray(b'%PDF-1.4\n'), []
    for n, body in enumerate(objects, 1):
        offsets.append(len(pdf))
        pdf += b'%d 0 obj\n' % n + body + b'\nendobj\n'
    xref = len(pdf)
    pdf += b'xref\n0 %d\n0000000000 65535 f \n' % (len(objects) + 1)
    pdf += b''.join(b'%010d 00000 n \n' % o for o in offsets)
    pdf += b'trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n' % (len(objects) + 1, xref)
    return bytes(pdf)
