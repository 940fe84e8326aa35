"""Test-only start of the stubs: stubs/run.py with one page more, /sos/paid, which stands for the
office's books and marks the account's SOS contract's regular payment as made. The payment gateway
stand-in never reports a payment; DEVELOPERS.md lets tests alone set paid, so this lives among them.
"""
import os
import sys

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', '..', 'stubs'))
import run  # noqa: E402  (loads every stub)
from site_core import page  # noqa: E402
from site_pay import orders  # noqa: E402


@page('/sos/paid')
def sos_paid(req):
    sos = [o for o in orders(req.user) if o['is_sos']]
    for order in sos:
        order['is_RegularPayActive'] = True
    return sos


if __name__ == '__main__':
    run.main()
