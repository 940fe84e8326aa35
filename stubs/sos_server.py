"""Replacement of the SOS server (the guard station the app's SOS_SPASS client talks to): TCP on
Constants.SOS_SERVER_PORT (3030), Data02 frames both ways (the coder and CRC of Data02Coder /
Data02Decoder / CRC_t). The IDs it knows are the SOS keys the site handed out (site_sos).

  0x02 ID                      -> 0x00 when the ID is registered and activated, else 0x01
  0x04 ID, 12 zeros, phone     -> registers the ID with the account's phone: 0x00 when activated, else 0x03
  0x05 ID, lat, lon, accuracy  -> 0x07 (crew sent) for a registered, activated ID, else 0x01
  0x06 ID, lat, lon, accuracy  -> recorded, no reply

What it received is kept in FRAMES and shown to the account whose key sent it at /sos/frames
(a stub-only page, login keys as for the other pages).
"""
import socket
import struct
import threading
import time

from site_core import LOCK, page, phone10
from site_sos import account_by_sos_id, sos_id

PORT = 3030
FRAMES = []         # {type, id, time, reply, and lat/lon/accuracy or phone}
REGISTERED = {}     # ID bytes -> phone registered with 0x04


def crc16(data):
    """CRC_t: CRC-16/MODBUS (reflected 0x8005, start 0xFFFF)."""
    crc = 0xFFFF
    for b in data:
        crc ^= b
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return crc


def code(payload):
    """Data02Coder: 0x01, each byte as (low nibble << 4, high nibble | 0x02), 0x03, CRC low, high."""
    out = bytearray([0x01])
    for b in payload:
        out += bytes([(b << 4) & 0xF0, (b & 0xF0) | 0x02])
    crc = crc16(out)
    return bytes(out + bytes([0x03, crc & 0xFF, crc >> 8]))


class Decoder:
    """Data02Decoder: feed bytes, get each CRC-valid payload."""
    def __init__(self):
        self.wire, self.crc_bytes, self.state = None, b'', 'idle'

    def feed(self, data):
        for b in data:
            if self.state == 'crc':
                self.crc_bytes += bytes([b])
                if len(self.crc_bytes) == 2:
                    self.state = 'idle'
                    if self.crc_bytes[0] | self.crc_bytes[1] << 8 == crc16(self.wire):
                        payload = bytes((self.wire[i + 1] & 0xF0) | self.wire[i] >> 4 for i in range(1, len(self.wire) - 1, 2))
                        if payload:
                            yield payload
            elif b == 0x01:
                self.wire, self.state = bytearray([0x01]), 'data'
            elif self.state == 'data':
                if b == 0x03:
                    self.crc_bytes, self.state = b'', 'crc'
                else:
                    self.wire.append(b)


def position(payload):
    lat, lon, accuracy = struct.unpack('>ddi', payload[9:29])
    return {'lat': lat, 'lon': lon, 'accuracy': accuracy}


def answer(payload):
    """The reply byte (or None) to one frame, and its record."""
    kind, ident = payload[0], bytes(payload[1:9]).ljust(8, b'\0')
    record = {'type': kind, 'id': ident.hex(), 'time': time.time()}
    acc = account_by_sos_id(ident)
    active = acc is not None and acc['sos_active'] and ident in REGISTERED
    reply = None
    if kind == 0x02:
        reply = 0x00 if active else 0x01
    elif kind == 0x04 and len(payload) >= 31:
        record['phone'] = payload[21:31].rstrip(b'\0').decode('ascii', 'replace')
        if acc is not None and phone10(record['phone']) == acc['phone']:
            REGISTERED[ident] = acc['phone']
            reply = 0x00 if acc['sos_active'] else 0x03
        else:
            reply = 0x03
    elif kind in (0x05, 0x06) and len(payload) >= 29:
        record.update(position(payload))
        if kind == 0x05:
            reply = 0x07 if active else 0x01
    record['reply'] = reply
    FRAMES.append(record)
    return reply


def client(conn):
    decoder = Decoder()
    with conn:
        while True:
            data = conn.recv(4096)
            if not data:
                return
            for payload in decoder.feed(data):
                with LOCK:
                    reply = answer(payload)
                if reply is not None:
                    conn.sendall(code(bytes([reply])))


def accept(server):
    while True:
        conn, _ = server.accept()
        threading.Thread(target=client, args=(conn,), daemon=True).start()


@page('/sos/frames')
def frames(req):
    key = req.user['sos_key']
    return [f for f in FRAMES if key and f['id'] == sos_id(key).hex()]


def serve(host):
    server = socket.socket()
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind((host, PORT))
    server.listen()
    threading.Thread(target=accept, args=(server,), daemon=True).start()
    return server
