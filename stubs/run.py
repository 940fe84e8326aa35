"""Starts the replacements of the app's servers on this machine, all in this one process:
the site (site_core.py with the site_*.py modules) on 8780, the payment gateway stand-in on 8781
and the SOS server on 3030, the ports that Constant/Constants.kt gives when the system property
"stubs.host" points the app here. State is kept in memory for the life of the process.

    python3 stubs/run.py [host]       (host defaults to 127.0.0.1)
"""
import glob
import importlib
import os
import sys
import time

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import site_core  # noqa: E402

for module in sorted(glob.glob(os.path.join(os.path.dirname(os.path.abspath(__file__)), '*.py'))):
    name = os.path.basename(module)[:-3]
    if name not in ('run', 'site_core'):
        importlib.import_module(name)


def main():
    host = sys.argv[1] if len(sys.argv) > 1 else '127.0.0.1'
    site_core.serve(host, 8780)
    for name in ('pay_gateway', 'sos_server'):
        if name in sys.modules:
            sys.modules[name].serve(host)
    site_core.new_account('demo@example.ru', '123456', '+79001234567', login='demo')
    print('stubs ready', flush=True)
    while True:
        time.sleep(3600)


if __name__ == '__main__':
    main()
