# Stand-in para os servidores do app: o agente de impressão da loja
# (https://<loja>.printagent.example/api/...) e o feed de atualizações
# (https://updates.example/downloads/...). HTTPS em 127.0.0.1:443; estado só em memória.
import hashlib, hmac, json, os, ssl, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PASTA = os.path.dirname(os.path.abspath(__file__))
CHAVE_SECRETA = b"AGENT_SECRET_KEY_PLACEHOLDER"
with open(os.path.join(PASTA, "dados.json"), encoding="utf-8") as f:
    LOJAS = json.load(f)["lojas"]
REGISTRADOS = {}  # loja -> conjunto de agent_id registrados
TRAVA = threading.Lock()


def assinatura_ok(cab):
    ts, assinatura = cab.get("X-Agent-Timestamp", ""), cab.get("X-Agent-Signature", "")
    if not ts.isdigit() or abs(time.time() - int(ts)) > 300:
        return False
    esperada = hmac.new(CHAVE_SECRETA, ts.encode("utf-8"), hashlib.sha256).hexdigest()
    return hmac.compare_digest(esperada, assinatura)


class Atendente(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def responder(self, codigo, corpo, tipo="application/json; charset=utf-8"):
        if not isinstance(corpo, bytes):
            corpo = json.dumps(corpo, ensure_ascii=False).encode("utf-8")
        self.send_response(codigo)
        self.send_header("Content-Type", tipo)
        self.send_header("Content-Length", str(len(corpo)))
        self.end_headers()
        self.wfile.write(corpo)

    def do_GET(self):
        self.atender("GET")

    def do_POST(self):
        self.atender("POST")

    def atender(self, metodo):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        caminho = self.path.split("?")[0]
        bruto = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            corpo = json.loads(bruto or b"{}")
        except ValueError:
            corpo = {}
        print(f"[servidor] {metodo} {host} {caminho} {json.dumps(corpo, ensure_ascii=False)}", flush=True)
        if host == "updates.example":
            return self.atualizacoes(metodo, caminho)
        loja = host[: -len(".printagent.example")] if host.endswith(".printagent.example") else None
        if loja is not None and "." in loja:
            loja = None
        if not caminho.startswith("/api/"):
            return self.responder(404, {"success": False, "message": "Não encontrado"})
        if caminho not in ("/api/print/novo_job.php", "/api/print/filas.php", "/api/agent/session_user.php") and not assinatura_ok(self.headers):
            return self.responder(401, {"success": False, "message": "Assinatura inválida"})
        dados = LOJAS.get(loja)
        if dados is None:
            return self.responder(404, {"success": False, "message": "Domínio não encontrado"})
        # Uma loja do dados.json pode simular um servidor com defeito: código fixo por endpoint
        falha = dados.get("falhas", {}).get(caminho)
        if falha:
            return self.responder(falha, {"success": False, "message": dados.get("mensagem", "Erro no servidor")})
        with TRAVA:
            self.api(metodo, caminho, loja, dados, corpo)

    def atualizacoes(self, metodo, caminho):
        nome = caminho[len("/downloads/"):] if caminho.startswith("/downloads/") else ""
        arquivo = os.path.join(PASTA, "dados", nome)
        if metodo != "GET" or not nome or "/" in nome or nome.startswith(".") or not os.path.isfile(arquivo):
            return self.responder(404, {"success": False, "message": "Arquivo não encontrado"})
        with open(arquivo, "rb") as f:
            conteudo = f.read()
        tipo = "application/json" if nome.endswith(".json") else "application/vnd.android.package-archive"
        self.responder(200, conteudo, tipo)

    def api(self, metodo, caminho, loja, dados, corpo):
        if caminho == "/api/agent/register.php" and metodo == "POST":
            REGISTRADOS.setdefault(loja, set()).add(str(corpo.get("agent_id")))
            return self.responder(200, {"success": True, "message": "Agente registrado"})
        if caminho == "/api/agent/session_user.php" and metodo == "GET":
            if not self.headers.get("Cookie"):
                return self.responder(200, {"user_id": None, "user_name": None})
            usuario = dados.get("usuario") or {}
            return self.responder(200, {"user_id": usuario.get("user_id"), "user_name": usuario.get("user_name")})
        if caminho == "/api/print/queues.php" and metodo == "POST":
            return self.responder(200, {"success": True, "queues": dados.get("queues", [])})
        if caminho == "/api/print/pending_jobs.php" and metodo == "POST":
            if str(corpo.get("agent_id")) not in REGISTRADOS.get(loja, set()):
                return self.responder(404, {"success": False, "message": "Agente não registrado"})
            pendentes = [j for j in dados.get("jobs", []) if j.get("status", "pending") == "pending"]
            return self.responder(200, {"success": True, "queues_updated_at": dados.get("queues_updated_at"), "jobs": pendentes})
        if caminho == "/api/print/update_status.php" and metodo == "POST":
            job = next((j for j in dados.get("jobs", []) if str(j["id"]) == str(corpo.get("job_id"))), None)
            if job is None:
                return self.responder(404, {"success": False, "message": "Job não encontrado"})
            job["status"], job["message"] = corpo.get("status"), corpo.get("message")
            print(f"[servidor] status job #{job['id']} ({loja}): {job['status']} - {job['message']}", flush=True)
            return self.responder(200, {"success": True})
        if caminho == "/api/print/novo_job.php" and metodo == "POST":
            jobs = dados.setdefault("jobs", [])
            novo = {"id": max((j["id"] for j in jobs), default=0) + 1}
            for campo in ("queue_name", "type", "address", "port", "payload", "payload_is_base64"):
                novo[campo] = corpo.get(campo)
            novo["status"] = "pending"
            jobs.append(novo)
            print(f"[servidor] novo job #{novo['id']} ({loja}) na fila {novo['queue_name']}", flush=True)
            return self.responder(200, {"success": True, "id": novo["id"]})
        if caminho == "/api/print/filas.php" and metodo == "POST":
            # Só no stand-in, como o painel da loja faria: troca as filas e a versão delas
            dados["queues"], dados["queues_updated_at"] = corpo.get("queues", []), time.strftime("%Y-%m-%d %H:%M:%S")
            print(f"[servidor] filas de {loja}: {len(dados['queues'])}", flush=True)
            return self.responder(200, {"success": True})
        self.responder(404, {"success": False, "message": "Endpoint não encontrado"})


if __name__ == "__main__":
    servidor = ThreadingHTTPServer(("127.0.0.1", 443), Atendente)
    contexto = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    contexto.load_cert_chain(os.path.join(PASTA, "cert.pem"), os.path.join(PASTA, "chave.pem"))
    servidor.socket = contexto.wrap_socket(servidor.socket, server_side=True, do_handshake_on_connect=False)
    print("[servidor] ouvindo em https://127.0.0.1:443", flush=True)
    servidor.serve_forever()
