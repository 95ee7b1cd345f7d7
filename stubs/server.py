#!/usr/bin/env python3
"""Stand-in for the VPN service's server and the public-IP echo: python3 stubs/server.py PORT DIR
An HTTPS proxy on 127.0.0.1:PORT (0: a free one) that answers CONNECT itself, with TLS by a certificate
for vpn.example and api.ipify.org made in DIR (trust store DIR/trust.p12, password changeit). State is
in memory; releases are DIR/app-<code>.apk; nothing is ever paid. Prints "ready PORT", and
"mail EMAIL CODE" as the password-reset mail."""
import base64, json, os, re, secrets, ssl, subprocess, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

DIR = sys.argv[2]
CERT, KEY, TRUST = (os.path.join(DIR, n) for n in ("cert.pem", "key.pem", "trust.p12"))
NODES = ["de1.vpn.example", "nl1.vpn.example", "fi1.vpn.example"]
PLANS = ("month", "year")
APK = re.compile(r"app-(\d+)\.apk")
accounts, tokens, devices, codes, payments = [], {}, {}, {}, []
lock = threading.Lock()


class Fail(Exception):
  pass


def fail(code, word):
  raise Fail(code, word)


def need(fields, *names):
  return [fields.get(n) or fail(400, "missing_" + n) for n in names]


def find(email):
  return next((a for a in accounts if a["email"] == email), None)


def account(a):
  return {"email": a["email"], "username": a["username"]}


def session(a, b):
  uid = need(b, "device_uid", "device_name")[0]
  dev = devices.setdefault(uid, {"uid": uid, "node": None, "confirmed": False})
  token = secrets.token_hex(16)
  tokens[token] = (a, dev)
  return dict(account(a), token=token)


def node(dev):
  return NODES[dev["node"]] if dev["node"] is not None else None


def route(p, q, b, auth):
  if p == "account/register":
    email, password = need(b, "email", "password")
    if find(email):
      fail(409, "email_taken")
    accounts.append({"email": email, "password": password, "username": email.split("@")[0], "support": []})
    return session(accounts[-1], b)
  if p == "account/login":
    email, password = need(b, "email", "password")
    a = find(email)
    if not a or a["password"] != password:
      fail(401, "wrong_credentials")
    return session(a, b)
  if p == "password-reset/request":
    email, = need(b, "email")
    if find(email):
      codes[email] = "%06d" % secrets.randbelow(10 ** 6)
      print("mail", email, codes[email], flush=True)
    return {"ok": True}
  if p == "password-reset/confirm":
    email, code, password = need(b, "email", "code", "new_password")
    if codes.get(email) != code:
      fail(400, "wrong_code")
    del codes[email]
    find(email)["password"] = password
    return {"ok": True}
  if p == "update":
    current = int(need(q, "version_code")[0])
    code, name = max((int(m[1]), m[0]) for m in map(APK.fullmatch, os.listdir(DIR) + ["app-0.apk"]) if m)
    if code <= current:
      return {"update": False}
    return {"update": True, "version_code": code, "url": "https://vpn.example/files/" + name}
  token = auth.removeprefix("Bearer ")
  a, dev = tokens.get(token) or fail(401, "unauthorized")
  if p == "account/logout":
    del tokens[token]
    return {"ok": True}
  if p == "me":
    return account(a)
  if p == "account/update":
    current, email, username = need(b, "current_password", "email", "username")
    if current != a["password"]:
      fail(403, "wrong_password")
    a.update(email=email, username=username)
    if b.get("new_password", "").strip():
      a["password"] = b["new_password"]
    return account(a)
  if p == "subscription":
    return {"active": False, "plan": None}
  if p == "billing/create":
    plan, = need(b, "plan")
    if plan not in PLANS:
      fail(400, "unknown_plan")
    payments.append(plan)
    return {"id": len(payments), "plan": plan, "status": "pending", "pay_url": "https://vpn.example/pay/%d" % len(payments)}
  if p == "support":
    message, = need(b, "message")
    a["support"].append({"subject": b.get("subject", ""), "message": message, "read": False})
    return {"ok": True}
  if p == "support/messages":
    out = {"messages": [dict(m) for m in a["support"]], "unread": sum(not m["read"] for m in a["support"])}
    for m in a["support"] if q.get("mark_read") == "1" else []:
      m["read"] = True
    return out
  if p in ("connect", "failover"):
    dev["node"] = (dev["node"] + 1) % len(NODES) if p == "failover" and dev["node"] is not None else 0
    dev["confirmed"] = False
    return {"server": node(dev)}
  if p == "profile":
    config = "[Interface]\n# device %s\n[Peer]\nEndpoint = %s:51820\n" % (dev["uid"], node(dev))
    return {"server": node(dev), "config_b64": base64.b64encode(config.encode()).decode() if node(dev) else ""}
  if p in ("ping", "confirm"):
    dev["confirmed"] |= p == "confirm"
    return {"ok": True, "server": node(dev), "confirmed": dev["confirmed"]}
  fail(404, "not_found")


class Handler(BaseHTTPRequestHandler):
  protocol_version = "HTTP/1.1"

  def do_CONNECT(self):
    self.send_response(200)
    self.end_headers()
    self.connection = CONTEXT.wrap_socket(self.connection, server_side=True)
    self.rfile, self.wfile = self.connection.makefile("rb"), self.connection.makefile("wb")

  def do_GET(self):
    url = urlsplit(self.path)
    body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
    kind, code = "application/json", 200
    try:
      if self.headers["Host"].startswith("api.ipify.org"):
        out = {"ip": self.client_address[0]}
      elif url.path.startswith("/files/"):
        name = url.path[7:]
        if not APK.fullmatch(name) or not os.path.isfile(os.path.join(DIR, name)):
          fail(404, "not_found")
        kind, out = "application/vnd.android.package-archive", open(os.path.join(DIR, name), "rb").read()
      else:
        with lock:
          out = route(url.path.removeprefix("/api/mobile/"), dict(parse_qsl(url.query)),
                      json.loads(body or "{}"), self.headers.get("Authorization", ""))
    except Fail as e:
      code, out = e.args[0], {"error": e.args[1]}
    data = out if isinstance(out, bytes) else json.dumps(out).encode()
    self.send_response(code)
    self.send_header("Content-Type", kind)
    self.send_header("Content-Length", str(len(data)))
    self.end_headers()
    self.wfile.write(data)

  do_POST = do_GET


os.makedirs(DIR, exist_ok=True)
if subprocess.run(["openssl", "x509", "-checkend", "3600", "-noout", "-in", CERT], capture_output=True).returncode:
  subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", KEY, "-out", CERT, "-days", "30",
                  "-subj", "/CN=vpn.example", "-addext", "subjectAltName=DNS:vpn.example,DNS:api.ipify.org"],
                 check=True, capture_output=True)
  if os.path.exists(TRUST):
    os.remove(TRUST)
  subprocess.run(["keytool", "-importcert", "-noprompt", "-storetype", "PKCS12", "-keystore", TRUST,
                  "-storepass", "changeit", "-alias", "vpn.example", "-file", CERT], check=True, capture_output=True)
CONTEXT = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
CONTEXT.load_cert_chain(CERT, KEY)
server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
print("ready", server.server_port, flush=True)
server.serve_forever()
