# Stand-in para a impressora de rede (RAW/JetDirect, porta 9100): guarda tudo o que
# chega em cada conexão até o app fechar e mostra no terminal.
import socketserver, sys

class Impressora(socketserver.BaseRequestHandler):
    def handle(self):
        partes = []
        while True:
            bloco = self.request.recv(65536)
            if not bloco:
                break
            partes.append(bloco)
        dados = b"".join(partes)
        ip, porta = self.client_address[:2]
        print(f"[impressora] recebidos {len(dados)} bytes de {ip}:{porta}", flush=True)
        print(dados.decode("utf-8", errors="replace"), flush=True)

if __name__ == "__main__":
    porta = int(sys.argv[1]) if len(sys.argv) > 1 else 9100
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    with socketserver.ThreadingTCPServer(("127.0.0.1", porta), Impressora) as servidor:
        print(f"[impressora] ouvindo em 127.0.0.1:{porta}", flush=True)
        servidor.serve_forever()
