"""Test-only start of the stubs: stubs/run.py with three pages more. Two stand for the office's
books: /sos/paid marks the account's SOS contract's regular payment as made, /objects/drop takes a
guarded object off the account. /contracts/slow?s= makes the next contract PDF take that long, as a
slow network would. The payment gateway stand-in never reports a payment; DEVELOPERS.md lets tests
alone set paid, so this lives among them.
"""
import os
import sys
import time

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', '..', 'stubs'))
import run  # noqa: E402  (loads every stub)
from site_core import HANDLERS, page  # noqa: E402
from site_pay import orders  # noqa: E402


@page('/sos/paid')
def sos_paid(req):
    sos = [o for o in orders(req.user) if o['is_sos']]
    for order in sos:
        order['is_RegularPayActive'] = True
    return sos


@page('/objects/drop')
def objects_drop(req):
    req.user['objects'].pop(int(req.params['pid']))
    return sorted(req.user['objects'])


SLOW = {}
read_pdf, needs_login = HANDLERS['read_dogovor_pdf']


@page('/contracts/slow')
def contracts_slow(req):
    SLOW['s'] = float(req.params['s'])
    return {}


def read_slowly(req):
    time.sleep(SLOW.pop('s', 0))
    return read_pdf(req)


HANDLERS['read_dogovor_pdf'] = (read_slowly, needs_login)


if __name__ == '__main__':
    run.main()
