#!/usr/bin/env python3
"""Stand-in for the Open Food Facts (OFF) server, for the app's tests and local runs (python3 standard library only).

It serves HTTPS on port 443 of a loopback address, for the host names the app's URLs name (world.openfoodfacts.org,
the two-letter country subdomains, images.openfoodfacts.org), and answers from the product JSON files it is given:
  GET  /api/v0/product/{code}.json   {"status":1,"code":..,"product":{..}} or {"status":0,"status_verbose":"product not found"}
  GET  /cgi/search.pl                search_terms (words of product_name), tagtype_N/tag_contains_N/tag_N, page_size, page, sort_by
  POST /cgi/product_jqm2.pl          merges the fields into the product (created if new), {"status":1,"status_verbose":"fields saved"}
  POST /cgi/product_image_upload.pl  stores imgupload_<imagefield>, sets image_<imagefield>_url, {"status":"status ok"}
  GET  /images/products/{file}       the images of the products dir (its images/ folder); /images/uploads/{file} the uploaded ones
The country subdomain does not filter: every host sees every product it holds.

Usage: python3 stubs/off/off_server.py --work DIR --products DIR [--addr 127.0.0.1|auto] [--port 443] [--exit-with-stdin]
In the work dir it makes, if missing, key.pem + cert.pem (openssl, SAN openfoodfacts.org and *.openfoodfacts.org),
trust.p12 (keytool, PKCS12, password changeit) for -Djavax.net.ssl.trustStore, and always writes hosts (for
-Djdk.net.hosts.file: the OFF names and google.com point at the address it serves on) and address (that address).
State lives in files, so a test can reset or read it: products/{code}.json (copied from --products at start),
uploads/ (uploaded images), requests.log (one JSON line a POST: path, host, fields as received, files as stored).
--addr auto takes the first 127.0.0.N whose port is free, so builds in other dirs can run their own stand-in at once.
--exit-with-stdin ends the server when its standard input closes (its parent, the test JVM, has gone).
"""
import argparse, email.parser, email.policy, glob, json, mimetypes, os, re, shutil, socket, ssl, string, subprocess
import sys, threading, time, unicodedata, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

OFF_NAMES = ["openfoodfacts.org", "world.openfoodfacts.org", "images.openfoodfacts.org", "static.openfoodfacts.org"]
COUNTRY_NAMES = [a + b + ".openfoodfacts.org" for a in string.ascii_lowercase for b in string.ascii_lowercase]
NOT_PRODUCT_FIELDS = {"code", "user_id", "password", "comment", "imgid"}
DEFAULT_UNITS = {"energy": "kJ", "alcohol": "% vol"}
LOCK = threading.Lock()


def make_files(work, addr):
    os.makedirs(work, exist_ok=True)
    key, cert, trust = (os.path.join(work, n) for n in ("key.pem", "cert.pem", "trust.p12"))
    if not (os.path.exists(key) and os.path.exists(cert)):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650", "-keyout", key,
                        "-out", cert, "-subj", "/CN=openfoodfacts.org", "-addext",
                        "subjectAltName=DNS:openfoodfacts.org,DNS:*.openfoodfacts.org,DNS:localhost,IP:127.0.0.1",
                        "-addext", "extendedKeyUsage=serverAuth"], check=True, capture_output=True)
        if os.path.exists(trust):
            os.remove(trust)
    if not os.path.exists(trust):
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "off-stand-in", "-file", cert, "-keystore",
                        trust, "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)
    lines = ["# written by off_server.py: the names the app uses, pointed at the OFF stand-in",
             "127.0.0.1 localhost " + socket.gethostname(), addr + " " + " ".join(OFF_NAMES)]
    lines += [addr + " " + " ".join(COUNTRY_NAMES[i:i + 26]) for i in range(0, len(COUNTRY_NAMES), 26)]
    lines.append(addr + " google.com")  # the app's connection check; a test removes this line to be offline
    write_atomic(os.path.join(work, "hosts"), "\n".join(lines) + "\n")


def write_atomic(path, text):
    with open(path + ".tmp", "w", encoding="utf-8") as f:
        f.write(text)
    os.replace(path + ".tmp", path)


def reset_state(work, products):
    """products/ becomes a copy of the given product files; uploads and the request log are emptied."""
    for d in ("products", "uploads"):
        shutil.rmtree(os.path.join(work, d), ignore_errors=True)
        os.makedirs(os.path.join(work, d))
    for f in glob.glob(os.path.join(products, "*.json")):
        shutil.copy(f, os.path.join(work, "products"))
    open(os.path.join(work, "requests.log"), "w").close()


def fold(text):
    """Lower case without accents: "Présure" -> "presure"."""
    return "".join(c for c in unicodedata.normalize("NFKD", str(text).lower()) if not unicodedata.combining(c))


def tag_id(text):
    """A tag as OFF writes it, without its language prefix: "en:Ingredients completed" -> "ingredients-completed"."""
    t = re.sub(r"[\s_-]+", "-", fold(text).strip())
    return re.sub(r"^[a-z]{2}:", "", t)


def has_tag(product, tagtype, value):
    values = list(product.get(tagtype + "_tags") or []) + list(product.get(tagtype + "_hierarchy") or [])
    if isinstance(product.get(tagtype), str):
        values += product[tagtype].split(",")
    return tag_id(value) in {tag_id(v) for v in values if str(v).strip()}


def matches(product, query):
    words = re.findall(r"\w+", fold(query.get("search_terms", "")))
    name_words = set(re.findall(r"\w+", fold(product.get("product_name", ""))))
    if not all(w in name_words for w in words):
        return False
    for n in sorted(int(k[8:]) for k in query if re.fullmatch(r"tagtype_\d+", k)):
        value, wanted = query.get("tag_%d" % n), query.get("tag_contains_%d" % n, "contains") != "does_not_contain"
        if value and has_tag(product, query["tagtype_%d" % n], value) != wanted:
            return False
    return True


def number(value):
    try:
        return float(value)
    except (TypeError, ValueError):
        return 0.0


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "OFF-stand-in"

    # -- helpers -------------------------------------------------------------------------------------------------
    def product_path(self, code):
        return os.path.join(self.server.work, "products", re.sub(r"[^0-9A-Za-z_-]", "", code) + ".json")

    def load(self, code):
        path = self.product_path(code)
        if not code or not os.path.exists(path):
            return None
        with open(path, encoding="utf-8") as f:
            return json.load(f)

    def save(self, code, product):
        product["last_modified_t"] = int(time.time())
        write_atomic(self.product_path(code), json.dumps(product, ensure_ascii=False, indent=1))

    def answer(self, status, body, content_type="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Connection", "close")
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def split_path(self):
        # Raw UTF-8 in the request line reaches here as Latin-1; percent escapes are decoded by parse_qsl.
        raw = self.path.encode("latin-1").decode("utf-8", "replace")
        parts = urllib.parse.urlsplit(raw)
        return urllib.parse.unquote(parts.path), dict(urllib.parse.parse_qsl(parts.query, keep_blank_values=True))

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            body = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return body
                body += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def read_form(self):
        """(fields, files) of an urlencoded or multipart body; files maps a part name to (file name, bytes)."""
        body, ctype = self.read_body(), self.headers.get("Content-Type", "")
        fields, files = {}, {}
        if ctype.lower().startswith("multipart/"):
            msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                b"Content-Type: " + ctype.encode("latin-1") + b"\r\n\r\n" + body)
            for part in msg.iter_parts():
                name, filename = part.get_param("name", header="content-disposition"), part.get_filename()
                data = part.get_payload(decode=True) or b""
                if filename is not None:
                    files[name] = (filename, data)
                else:
                    fields[name] = data.decode(part.get_content_charset() or "utf-8", "replace")
        else:
            fields = dict(urllib.parse.parse_qsl(body.decode("utf-8", "replace"), keep_blank_values=True))
        return fields, files

    def record(self, path, fields, files):
        line = json.dumps({"path": path, "host": self.headers.get("Host", ""), "fields": fields, "files": files},
                          ensure_ascii=False)
        with open(os.path.join(self.server.work, "requests.log"), "a", encoding="utf-8") as f:
            f.write(line + "\n")

    def log_message(self, fmt, *args):
        headers = getattr(self, "headers", None)
        sys.stderr.write("%s %s\n" % (headers.get("Host", "-") if headers else "-", fmt % args))

    # -- GET -----------------------------------------------------------------------------------------------------
    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        path, query = self.split_path()
        m = re.fullmatch(r"/api/v\d+/product/([^/]+?)(?:\.json)?", path)
        if m:
            product = self.load(m.group(1))
            if product is None:
                return self.answer(200, {"status": 0, "status_verbose": "product not found", "code": m.group(1)})
            return self.answer(200, {"status": 1, "status_verbose": "product found", "code": m.group(1),
                                     "product": product})
        if path == "/cgi/search.pl":
            return self.search(query)
        m = re.fullmatch(r"/images/(products|uploads)/([^/]+)", path)
        if m:
            base = os.path.join(self.server.products, "images") if m.group(1) == "products" else \
                os.path.join(self.server.work, "uploads")
            file = os.path.join(base, m.group(2))
            if m.group(2).startswith(".") or not os.path.isfile(file):
                return self.answer(404, b"not found", "text/plain")
            with open(file, "rb") as f:
                return self.answer(200, f.read(), mimetypes.guess_type(file)[0] or "application/octet-stream")
        self.answer(404, {"status": 0, "status_verbose": "unknown path " + path})

    def search(self, query):
        products = []
        for file in sorted(glob.glob(os.path.join(self.server.work, "products", "*.json"))):
            with open(file, encoding="utf-8") as f:
                product = json.load(f)
            if matches(product, query):
                products.append(product)
        sort_by = query.get("sort_by")
        if sort_by:
            products.sort(key=lambda p: number(p.get(sort_by)), reverse=True)
        page_size = max(1, int(number(query.get("page_size")) or 24))
        page = max(1, int(number(query.get("page"))))
        shown = products[(page - 1) * page_size: page * page_size]
        self.answer(200, {"count": len(products), "page": page, "page_size": page_size, "skip": (page - 1) * page_size,
                          "products": shown})

    # -- POST ----------------------------------------------------------------------------------------------------
    def do_POST(self):
        path, query = self.split_path()
        if path not in ("/cgi/product_jqm2.pl", "/cgi/product_image_upload.pl"):
            return self.answer(404, {"status": 0, "status_verbose": "unknown path " + path})
        fields, files = self.read_form()
        fields = {**query, **fields}
        code = fields.get("code", "")
        with LOCK:
            if path == "/cgi/product_jqm2.pl":
                stored, reply = {k: v[0] for k, v in files.items()}, self.save_fields(code, fields)
            else:
                stored, reply = self.save_image(code, fields, files)
            self.record(path, fields, stored)
        self.answer(200, reply)

    def save_fields(self, code, fields):
        if not re.fullmatch(r"[0-9A-Za-z_-]+", code):
            return {"status": 0, "status_verbose": "no code or invalid code"}
        product = self.load(code) or {"code": code, "states": "", "states_tags": []}
        for key, value in fields.items():
            if key in NOT_PRODUCT_FIELDS:
                continue
            product[key] = value
            m = re.fullmatch(r"nutriment_(.+?)(_unit)?", key)
            if m:  # OFF also keeps each posted nutrient in nutriments as <name>_value / <name>_unit
                nutriments = product.setdefault("nutriments", {})
                if m.group(2):
                    nutriments[m.group(1) + "_unit"] = value
                else:
                    per = "_serving" if fields.get("nutrition_data_per", product.get("nutrition_data_per")) == "serving" \
                        else "_100g"
                    nutriments[m.group(1)] = nutriments[m.group(1) + "_value"] = nutriments[m.group(1) + per] = value
                    nutriments.setdefault(m.group(1) + "_unit", fields.get(key + "_unit") or
                                          DEFAULT_UNITS.get(m.group(1), "g"))
        lang = product.get("lang") or "en"
        for tagtype in ("categories", "labels", "countries", "brands", "stores", "traces"):
            if tagtype in fields:  # plain comma list -> <tagtype>_tags (and the categories hierarchy)
                tags = [lang + ":" + tag_id(v) for v in fields[tagtype].split(",") if v.strip()]
                product[tagtype + "_tags"] = tags
                if tagtype == "categories":
                    product["categories_hierarchy"] = tags
        if "ingredients_text" in fields or "ingredients_text" not in product:
            states = [s for s in product.get("states_tags", []) if tag_id(s) not in
                      ("ingredients-completed", "ingredients-to-be-completed")]
            states.append("en:ingredients-completed" if product.get("ingredients_text", "").strip()
                          else "en:ingredients-to-be-completed")
            product["states_tags"], product["states"] = states, ", ".join(states)
        self.save(code, product)
        return {"status": 1, "status_verbose": "fields saved"}

    def save_image(self, code, fields, files):
        field = fields.get("imagefield", "")
        upload = files.get("imgupload_" + field)
        if not re.fullmatch(r"[0-9A-Za-z_-]+", code) or not re.fullmatch(r"[a-z]+(_[a-z]{2})?", field) or not upload:
            return {k: v[0] for k, v in files.items()}, {"status": "status not ok", "error": "missing code or image"}
        ext = os.path.splitext(upload[0])[1].lower()
        if not re.fullmatch(r"\.[a-z0-9]{1,5}", ext):
            ext = ".jpg"
        name = code + "_" + field + ext
        with open(os.path.join(self.server.work, "uploads", name), "wb") as f:
            f.write(upload[1])
        url = "https://images.openfoodfacts.org/images/uploads/" + name
        product = self.load(code) or {"code": code}
        base = field.split("_")[0]
        product["image_" + base + "_url"] = url
        if base == "front":
            product["image_url"] = product["image_small_url"] = url
        self.save(code, product)
        stored = {k: os.path.join(self.server.work, "uploads", name) if k == "imgupload_" + field else v[0]
                  for k, v in files.items()}
        return stored, {"status": "status ok", "imagefield": field, "code": code}


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def finish_request(self, request, client_address):
        request.settimeout(30)
        try:
            request = self.tls.wrap_socket(request, server_side=True)
        except (ssl.SSLEOFError, ConnectionResetError):
            return  # a bare connect, e.g. the test support checking that the port answers
        except (ssl.SSLError, OSError) as e:
            sys.stderr.write("TLS handshake with %s failed: %s\n" % (client_address[0], e))
            return
        super().finish_request(request, client_address)

    def handle_error(self, request, client_address):
        sys.stderr.write("request from %s failed: %s\n" % (client_address[0], sys.exc_info()[1]))


def bind(addr, port):
    for candidate in (["127.0.0.%d" % n for n in range(1, 255)] if addr == "auto" else [addr]):
        try:
            return Server((candidate, port), Handler)
        except OSError:
            if addr != "auto":
                raise
    raise OSError("no free loopback address for port %d" % port)


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the Open Food Facts server")
    ap.add_argument("--work", required=True)
    ap.add_argument("--products", required=True)
    ap.add_argument("--addr", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--exit-with-stdin", action="store_true")
    args = ap.parse_args()
    work, products = os.path.abspath(args.work), os.path.abspath(args.products)
    os.makedirs(work, exist_ok=True)
    if os.path.exists(os.path.join(work, "address")):
        os.remove(os.path.join(work, "address"))
    server = bind(args.addr, args.port)
    addr = server.server_address[0]
    make_files(work, addr)
    reset_state(work, products)
    server.work, server.products = work, products
    server.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    server.tls.load_cert_chain(os.path.join(work, "cert.pem"), os.path.join(work, "key.pem"))
    write_atomic(os.path.join(work, "address"), addr + "\n")
    if args.exit_with_stdin:
        threading.Thread(target=lambda: (sys.stdin.buffer.read(), os._exit(0)), daemon=True).start()
    print("OFF stand-in serving https://%s:%d from %s (work dir %s)" % (addr, args.port, products, work), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
