/* Stand-in for the SAT-CF-e device's vendor library: exports DriverSAT's fifteen functions and
 * answers each in the device's pipe-separated form with the session number it was given. A sale
 * becomes a CF-e XML (Base64 in field 7); a call with a wrong activation code is refused.
 * Build: gcc -shared -fPIC -o sat.dll stubs/sat/sat.c */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static char codigo[64] = "123456789";
static char ultimaChave[64] = "";
static char *resposta = NULL;
static int ultimaSessao = -1;
static char *ultimaResposta = NULL;
static int numeroCFe = 0;

/* Keeps the reply (read by JNA as a copy) and remembers it for ConsultarNumeroSessao. */
static char *responde(int sessao, const char *formato, const char *a, const char *b) {
    size_t tamanho = strlen(formato) + (a ? strlen(a) : 0) + (b ? strlen(b) : 0) + 64;
    free(ultimaResposta);
    ultimaResposta = resposta;
    resposta = malloc(tamanho);
    snprintf(resposta, tamanho, formato, sessao, a ? a : "", b ? b : "");
    ultimaSessao = sessao;
    return resposta;
}

static int codigoValido(const char *c) {
    return c != NULL && strcmp(c, codigo) == 0;
}

static char *base64(const char *s) {
    static const char t[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    size_t n = strlen(s), i, j = 0;
    char *r = malloc(4 * ((n + 2) / 3) + 1);
    for (i = 0; i < n; i += 3) {
        unsigned v = (unsigned char) s[i] << 16 | (i + 1 < n ? (unsigned char) s[i + 1] << 8 : 0) | (i + 2 < n ? (unsigned char) s[i + 2] : 0);
        r[j++] = t[v >> 18 & 63];
        r[j++] = t[v >> 12 & 63];
        r[j++] = i + 1 < n ? t[v >> 6 & 63] : '=';
        r[j++] = i + 2 < n ? t[v & 63] : '=';
    }
    r[j] = 0;
    return r;
}

/* Text between <tag> and </tag> in xml, copied into destino (empty when absent). */
static void campo(const char *xml, const char *tag, char *destino, size_t max) {
    char abre[64], fecha[64];
    const char *i, *f;
    snprintf(abre, sizeof abre, "<%s>", tag);
    snprintf(fecha, sizeof fecha, "</%s>", tag);
    destino[0] = 0;
    if ((i = strstr(xml, abre)) != NULL && (f = strstr(i, fecha)) != NULL && (size_t) (f - i - strlen(abre)) < max) {
        memcpy(destino, i + strlen(abre), f - i - strlen(abre));
        destino[f - i - strlen(abre)] = 0;
    }
}

/* Turns the received XML into a CF-e: an Id with a new chave (with its check digit) and the
 * device's data at the start of ide. Returns the Base64 of the result and fills chave. */
static char *montaCFe(const char *dados, char *chave) {
    char cnpj[32], ide[256], id[64];
    const char *inf = strstr(dados, "<infCFe"), *pIde = strstr(dados, "<ide>");
    time_t agora = time(NULL);
    struct tm *t = localtime(&agora);
    int i, soma = 0, peso = 2, dv;
    char *xml, *b64;
    size_t tamanho;
    campo(strstr(dados, "<emit>") ? strstr(dados, "<emit>") : dados, "CNPJ", cnpj, sizeof cnpj);
    if (strlen(cnpj) != 14) {
        strcpy(cnpj, "00000000000000");
    }
    numeroCFe++;
    snprintf(chave, 64, "35%02d%02d%.14s59900000001%06d%06d", t->tm_year % 100, t->tm_mon + 1, cnpj, numeroCFe % 1000000, numeroCFe * 7 % 1000000);
    for (i = 42; i >= 0; i--) {
        soma += (chave[i] - '0') * peso;
        peso = peso == 9 ? 2 : peso + 1;
    }
    dv = 11 - soma % 11;
    chave[43] = (char) ('0' + (dv >= 10 ? 0 : dv));
    chave[44] = 0;
    snprintf(id, sizeof id, " Id=\"CFe%s\"", chave);
    snprintf(ide, sizeof ide, "<cUF>35</cUF><cNF>%06d</cNF><mod>59</mod><nserieSAT>900000001</nserieSAT><nCFe>%06d</nCFe>"
             "<dEmi>%04d%02d%02d</dEmi><hEmi>%02d%02d%02d</hEmi>", numeroCFe * 7 % 1000000, numeroCFe,
             t->tm_year + 1900, t->tm_mon + 1, t->tm_mday, t->tm_hour, t->tm_min, t->tm_sec);
    if (inf == NULL || pIde == NULL || pIde < inf) {
        return NULL;
    }
    tamanho = strlen(dados) + strlen(id) + strlen(ide) + 64;
    xml = malloc(tamanho);
    /* xml = <?xml?> + dados up to "<infCFe" + Id + dados up to "<ide>" + ide data + rest */
    snprintf(xml, tamanho, "%.*s%s%.*s%s%s", (int) (inf + 7 - dados), dados, id, (int) (pIde + 5 - inf - 7), inf + 7, ide, pIde + 5);
    b64 = base64(xml);
    free(xml);
    return b64;
}

char *EnviarDadosVenda(int sessao, char *codigoDeAtivacao, char *dadosVenda) {
    char chave[64], *cfe, *r;
    if (!codigoValido(codigoDeAtivacao)) {
        return responde(sessao, "%d|06001|1004|Codigo de ativacao invalido|||%s%s", NULL, NULL);
    }
    if ((cfe = montaCFe(dadosVenda, chave)) == NULL) {
        return responde(sessao, "%d|06010|1999|Erro de validacao do conteudo|||%s%s", NULL, NULL);
    }
    strcpy(ultimaChave, chave);
    r = responde(sessao, "%d|06000|0000|Emitido com sucesso + conteudo notas.|||%s|CFe%s|", cfe, chave);
    free(cfe);
    return r;
}

char *CancelarUltimaVenda(int sessao, char *codigoDeAtivacao, char *chave, char *dadosCancelamento) {
    char nova[64], *cfe, *r;
    if (!codigoValido(codigoDeAtivacao)) {
        return responde(sessao, "%d|07001|1004|Codigo de ativacao invalido|||%s%s", NULL, NULL);
    }
    if (ultimaChave[0] == 0 || chave == NULL || strcmp(chave + (strncmp(chave, "CFe", 3) == 0 ? 3 : 0), ultimaChave) != 0) {
        return responde(sessao, "%d|07007|1007|Cupom nao e o ultimo emitido|||%s%s", NULL, NULL);
    }
    if ((cfe = montaCFe(dadosCancelamento, nova)) == NULL) {
        return responde(sessao, "%d|07010|1999|Erro de validacao do conteudo|||%s%s", NULL, NULL);
    }
    ultimaChave[0] = 0;
    r = responde(sessao, "%d|07000|0000|Cupom cancelado com sucesso + conteudo CF-e-SAT cancelado.|||%s|CFe%s|", cfe, nova);
    free(cfe);
    return r;
}

char *ConsultarSAT(int sessao) {
    return responde(sessao, "%d|08000|SAT em operacao%s%s", NULL, NULL);
}

char *ConsultarStatusOperacional(int sessao, char *codigoDeAtivacao) {
    if (!codigoValido(codigoDeAtivacao)) {
        return responde(sessao, "%d|10001|Codigo de ativacao invalido%s%s", NULL, NULL);
    }
    return responde(sessao, "%d|10000|Resposta com Sucesso.|||900000001|DHCP|127.0.0.1||||||||||||DESBLOQUEADO|%s%s", ultimaChave, "");
}

char *ConsultarNumeroSessao(int sessao, char *codigoDeAtivacao, int cNumeroDeSessao) {
    if (!codigoValido(codigoDeAtivacao)) {
        return responde(sessao, "%d|11001|Codigo de ativacao invalido%s%s", NULL, NULL);
    }
    if (cNumeroDeSessao == ultimaSessao && resposta != NULL) {
        char *anterior = strdup(resposta);
        char *r = responde(sessao, "%d|%s%s", anterior, NULL);
        free(anterior);
        return r;
    }
    return responde(sessao, "%d|11003|Sessao nao existe%s%s", NULL, NULL);
}

/* The remaining commands only check the activation code; their answer code is the command's. */
static char *comando(int sessao, const char *codigoDeAtivacao, int numero, const char *mensagem) {
    char codigoResposta[16];
    if (!codigoValido(codigoDeAtivacao)) {
        snprintf(codigoResposta, sizeof codigoResposta, "%02d001", numero);
        return responde(sessao, "%d|%s|Codigo de ativacao invalido%s", codigoResposta, NULL);
    }
    snprintf(codigoResposta, sizeof codigoResposta, "%02d000", numero);
    return responde(sessao, "%d|%s|%s", codigoResposta, mensagem);
}

char *AtivarSAT(int sessao, int subComando, char *codigoDeAtivacao, char *cnpj, int cUF) {
    if (codigoDeAtivacao != NULL && strlen(codigoDeAtivacao) < sizeof codigo) {
        strcpy(codigo, codigoDeAtivacao);
    }
    return comando(sessao, codigoDeAtivacao, 4, "SAT Ativado");
}

char *ComunicarCertificadoICPBRASIL(int sessao, char *codigoDeAtivacao, char *certificado) {
    return comando(sessao, codigoDeAtivacao, 5, "Certificado transmitido com sucesso");
}

char *TesteFimAFim(int sessao, char *codigoDeAtivacao, char *dadosVenda) {
    return comando(sessao, codigoDeAtivacao, 9, "Emitido com sucesso");
}

char *ConfigurarInterfaceDeRede(int sessao, char *codigoDeAtivacao, char *dadosConfiguracao) {
    return comando(sessao, codigoDeAtivacao, 12, "Rede Configurada com Sucesso");
}

char *AssociarAssinatura(int sessao, char *codigoDeAtivacao, char *cnpjValue, char *assinaturaCnpjs) {
    return comando(sessao, codigoDeAtivacao, 13, "Assinatura do AC Registrada");
}

char *AtualizarSoftwareSAT(int sessao, char *codigoDeAtivacao) {
    return comando(sessao, codigoDeAtivacao, 14, "Software Atualizado com Sucesso");
}

char *ExtrairLogs(int sessao, char *codigoDeAtivacao) {
    return comando(sessao, codigoDeAtivacao, 15, "Transferencia completa");
}

char *BloquearSAT(int sessao, char *codigoDeAtivacao) {
    return comando(sessao, codigoDeAtivacao, 16, "Equipamento SAT bloqueado com sucesso");
}

char *DesbloquearSAT(int sessao, char *codigoDeAtivacao) {
    return comando(sessao, codigoDeAtivacao, 17, "Equipamento SAT desbloqueado com sucesso");
}

char *TrocarCodigoDeAtivacao(int sessao, char *codigoDeAtivacao, int opcao, char *novoCodigo, char *confNovoCodigo) {
    char *r = comando(sessao, codigoDeAtivacao, 18, "Codigo de ativacao alterado com sucesso");
    if (codigoValido(codigoDeAtivacao) && novoCodigo != NULL && confNovoCodigo != NULL
            && strcmp(novoCodigo, confNovoCodigo) == 0 && strlen(novoCodigo) < sizeof codigo) {
        strcpy(codigo, novoCodigo);
    }
    return r;
}
