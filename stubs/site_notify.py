"""Site replacement: the user's notifications and their read marks (Notification_Stat:
get_notification, set_notification_read)."""
import itertools

from site_core import NEW_ACCOUNT_HOOKS, api

IDS = itertools.count(1)

# mobile_notifications_type ids (the app compares them with its enum's ordinals)
AKCII, NOTIFICATION, NEWVERSIONAPP = 0, 1, 2
# mobile_notifications_for ids
FORALL, FORTESTME, FORIPHONE, FORANDROID = 0, 1, 2, 3


def notice(for_id, type_id, title, anons, text, date, baner=False, link_name='', link='', app_version=0):
    return {'id': next(IDS), 'mobile_notifications_for_id': for_id, 'mobile_notifications_type_id': type_id,
            'is_show_baner': 1 if baner else 0, 'title': title, 'anons': anons, 'text': text,
            'link_name': link_name, 'link': link, 'app_version': app_version, 'date': date, 'read': False}


def starting_notifications(acc):
    acc.setdefault('notifications', []).extend([
        notice(FORANDROID, NEWVERSIONAPP, 'Версия 1.0', 'Вышла версия 1.0', '<p>Первая версия приложения.</p>',
               '2024-01-10 09:00:00', app_version=1),
        notice(FORALL, NOTIFICATION, 'Режим работы', 'Изменился режим работы офиса',
               '<p>Офис работает с 9:00 до 18:00.</p>', '2024-03-01 12:00:00'),
        notice(FORIPHONE, NEWVERSIONAPP, 'Версия для iPhone', 'Обновите приложение', '<p>Новая версия для iPhone.</p>',
               '2024-04-01 10:00:00', app_version=2),
        notice(FORTESTME, NOTIFICATION, 'Тест', 'Проверка рассылки', '<p>Только для тестировщиков.</p>',
               '2024-04-01 11:00:00'),
        notice(FORANDROID, NEWVERSIONAPP, 'Версия 2.0', 'Вышла версия 2.0', '<p>Обновите приложение.</p>',
               '2024-04-02 10:00:00', link_name='Обновить', link='https://www.site.example/app', app_version=2),
        notice(FORALL, AKCII, 'Акция', 'Месяц охраны в подарок', '<p>При оплате за год — месяц в подарок.</p>',
               '2024-05-01 08:30:00', baner=True, link_name='Подробнее', link='https://www.site.example/akcii'),
    ])


NEW_ACCOUNT_HOOKS.append(starting_notifications)


@api('get_notification')
def get_notification(req):
    """The shape NotificationJSON reads: numbers as text, isNew a JSON boolean."""
    return [dict({k: str(v) for k, v in n.items() if k != 'read'}, isNew=not n['read'])
            for n in req.user['notifications']]


@api('set_notification_read')
def set_notification_read(req):
    n = next((n for n in req.user['notifications'] if str(n['id']) == req.params.get('notification_id')), None)
    if n is None:
        return {'BoolRes': 'false', 'Message': 'Уведомление не найдено'}
    n['read'] = True
    return {'BoolRes': 'true', 'Message': ''}
