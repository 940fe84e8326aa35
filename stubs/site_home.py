"""Site replacement: the user's guarded objects with their sensors, arming chosen sensors, the
objects' event history and the per-object push switch (Home_Stat: object, set_protect, history,
set_object_pushmess)."""
import itertools
import time

from site_core import NEW_ACCOUNT_HOOKS, api

PIDS = itertools.count(1001)


def sensor(cnum, description, protected=False):
    return {'cnum': cnum, 'ctype': 'zone', 'cdescription': description, 'cprotected': protected}


def add_object(acc, cobject, caddress, descriptions):
    pid = next(PIDS)
    acc['objects'][pid] = {'pid': pid, 'cid': pid % 1000 + 100, 'csubid': 0, 'cobject': cobject, 'caddress': caddress,
                           'is_push_mess': True, 'tsensor': [sensor(i + 1, d) for i, d in enumerate(descriptions)]}
    acc['object_history'][pid] = []


def starting_objects(acc):
    acc.setdefault('objects', {})
    acc.setdefault('object_history', {})
    add_object(acc, 'Квартира', 'ул. Ленина 1, кв. 5', ['Входная дверь', 'Коридор', 'Кухня', 'Спальня'])
    add_object(acc, 'Гараж', 'ГСК Северный, бокс 12', ['Ворота', 'Объемник', None])


NEW_ACCOUNT_HOOKS.append(starting_objects)


def reply_object(obj):
    """The shape HomeObjectJSON reads: flags as the texts "true"/"false", sensors in tsensor."""
    mask = sum(1 << i for i, s in enumerate(obj['tsensor']) if s['cprotected'])
    return {'pid': obj['pid'], 'cid': obj['cid'], 'csubid': obj['csubid'], 'cobject': obj['cobject'],
            'caddress': obj['caddress'], 'csensormask': str(mask), 'is_push_mess': str(obj['is_push_mess']).lower(),
            'cprotection': str(mask > 0).lower(),
            'tsensor': [dict(s, cprotected=str(s['cprotected']).lower()) for s in obj['tsensor']]}


def users_object(req):
    pid = req.params.get('pid', '')
    return req.user['objects'].get(int(pid)) if pid.isdigit() else None


def log_event(acc, obj, text):
    acc['object_history'][obj['pid']].append({'pid': obj['pid'], 'cobject': obj['cobject'],
                                              'ctime': time.strftime('%Y-%m-%d %H:%M:%S'), 'ctext': text})


@api('object')
def objects(req):
    return [reply_object(o) for o in req.user['objects'].values()]


@api('set_protect')
def set_protect(req):
    """Arms the sensors whose bits are set in sensormsk; remote disarming (an empty mask) is refused."""
    obj = users_object(req)
    cnt, msk = req.params.get('sensorcnt', ''), req.params.get('sensormsk', '')
    if obj is None or not cnt.isdigit() or not msk.isdigit() or int(cnt) != len(obj['tsensor']) \
            or not 0 < int(msk) < 1 << int(cnt):
        return {'BoolRes': 'false'}
    msk = int(msk)
    for i, s in enumerate(obj['tsensor']):
        s['cprotected'] = bool(msk >> i & 1)
    numbers = ' '.join(str(s['cnum']) if s['cprotected'] else '_' for s in obj['tsensor'])
    log_event(req.user, obj, 'Постановка %s пользователь %d' % (numbers, req.user['id']))
    return {'BoolRes': 'true'}


@api('history')
def history(req):
    obj = users_object(req)
    return req.user['object_history'][obj['pid']] if obj else []


@api('set_object_pushmess')
def set_object_pushmess(req):
    obj = users_object(req)
    if obj is None or req.params.get('enable') not in ('0', '1'):
        return {'BoolRes': 'false', 'Message': 'Объект не найден'}
    obj['is_push_mess'] = req.params['enable'] == '1'
    return {'BoolRes': 'true', 'Message': 'Уведомления по объекту ' + ('включены' if obj['is_push_mess'] else 'отключены')}
