// Serveur de remplacement (stub) de TOUS les serveurs externes avec lesquels le client de
// signature Java dialogue, sur un seul port et sur 127.0.0.1 uniquement :
//  - la signalisation Node.js / socket.io 2 (événements get_json -> json_param, refresh_nav) ;
//  - la page de préchauffage GET /validation/page/ ;
//  - le serveur crypto (GET /api.php/ws/signature/get/{jeton}, PUT .../update/{jeton}) ;
//  - le catalogue PKCS#11 GET/HEAD /pcks11Libs.xml ;
//  - le module de validation POST /validation/module (multipart) ;
//  - le dépôt de réponse POST /receptionReponse... (multipart, champs et fichiers) ;
//  - l'autorité d'horodatage RFC 3161 POST /tsa (réponse produite par `openssl ts -reply`).
// Aucune réponse figée : tout ce qui est renvoyé vient du dossier de données ou de la requête.
//
// Usage : node stubs/serveur.js [--port 8765] [--dossier /tmp/stub]
//                               [--tsa-login L --tsa-motdepasse M]
// Variables d'environnement de repli : PORT, DOSSIER_STUB, TSA_LOGIN, TSA_MOTDEPASSE.
// Le dossier de données se prépare avec stubs/preparer.sh <dossier>.
'use strict';

const http = require('http');
const fs = require('fs');
const os = require('os');
const path = require('path');
const crypto = require('crypto');
const { execFile } = require('child_process');
const busboy = require('busboy');
const socketIo = require('socket.io');

// ---------------------------------------------------------------- paramètres
function lireArguments(argv) {
    const valeurs = {};
    for (let i = 0; i < argv.length; i++) {
        const m = /^--([^=]+)(?:=(.*))?$/.exec(argv[i]);
        if (!m) {
            throw new Error('argument inattendu : ' + argv[i]);
        }
        valeurs[m[1]] = m[2] !== undefined ? m[2] : argv[++i];
        if (valeurs[m[1]] === undefined) {
            throw new Error('valeur manquante pour --' + m[1]);
        }
    }
    return valeurs;
}

const args = lireArguments(process.argv.slice(2));
const PORT = parseInt(args.port || process.env.PORT || '8765', 10);
const DOSSIER = path.resolve(args.dossier || process.env.DOSSIER_STUB || path.join(__dirname, 'donnees'));
const TSA_LOGIN = args['tsa-login'] || process.env.TSA_LOGIN || '';
const TSA_MOTDEPASSE = args['tsa-motdepasse'] || process.env.TSA_MOTDEPASSE || '';
const TAILLE_MAX_CORPS = 200 * 1024 * 1024;

function journal(message) {
    console.log(new Date().toISOString() + ' ' + message);
}

// ---------------------------------------------------------------- utilitaires
// Refuse tout identifiant qui pourrait sortir du dossier (séparateurs, "..", vide).
function nomSur(nom) {
    return nom && !/[\/\\\0]/.test(nom) && nom !== '.' && nom !== '..';
}

function nettoyerNomFichier(nom) {
    return path.basename(String(nom || 'sans-nom')).replace(/[^A-Za-z0-9._-]/g, '_') || 'sans-nom';
}

function repondre(res, statut, typeContenu, corps) {
    const donnees = Buffer.isBuffer(corps) ? corps : Buffer.from(String(corps), 'utf8');
    res.writeHead(statut, { 'Content-Type': typeContenu, 'Content-Length': donnees.length });
    res.end(res.req.method === 'HEAD' ? undefined : donnees);
}

function repondreJson(res, objet) {
    repondre(res, 200, 'application/json; charset=utf-8', JSON.stringify(objet));
}

function repondreFichier(res, fichier, typeContenu) {
    fs.readFile(fichier, (err, contenu) => {
        if (err) {
            journal('fichier introuvable : ' + fichier);
            repondre(res, 404, 'text/plain; charset=utf-8', 'Introuvable : ' + path.relative(DOSSIER, fichier));
        } else {
            repondre(res, 200, typeContenu, contenu);
        }
    });
}

function lireCorps(req) {
    return new Promise((resoudre, rejeter) => {
        const morceaux = [];
        let taille = 0;
        req.on('data', (m) => {
            taille += m.length;
            if (taille > TAILLE_MAX_CORPS) {
                rejeter(new Error('corps trop volumineux'));
                req.destroy();
            } else {
                morceaux.push(m);
            }
        });
        req.on('end', () => resoudre(Buffer.concat(morceaux)));
        req.on('error', rejeter);
    });
}

function echapperXml(texte) {
    return String(texte).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
}

// Date-heure courante en ISO 8601 avec décalage horaire, ex. 2026-12-17T10:21:01+01:00.
function dateIso8601(date) {
    const deux = (n) => String(Math.abs(n)).padStart(2, '0');
    const decalage = -date.getTimezoneOffset();
    return date.getFullYear() + '-' + deux(date.getMonth() + 1) + '-' + deux(date.getDate())
        + 'T' + deux(date.getHours()) + ':' + deux(date.getMinutes()) + ':' + deux(date.getSeconds())
        + (decalage >= 0 ? '+' : '-') + deux(Math.trunc(decalage / 60)) + ':' + deux(decalage % 60);
}

// Lit les champs (et éventuellement les fichiers) d'un corps multipart/form-data.
// surFichier(nomChamp, flux, info) doit consommer le flux et renvoyer une promesse.
function lireMultipart(req, surFichier) {
    return new Promise((resoudre, rejeter) => {
        let analyseur;
        try {
            analyseur = busboy({ headers: req.headers, limits: { fieldSize: TAILLE_MAX_CORPS } });
        } catch (e) {
            e.statut = 400;
            rejeter(e);
            return;
        }
        const champs = {};
        const fichiers = [];
        analyseur.on('field', (nom, valeur) => {
            champs[nom] = nom in champs ? [].concat(champs[nom], valeur) : valeur;
        });
        analyseur.on('file', (nom, flux, info) => {
            if (surFichier) {
                fichiers.push(surFichier(nom, flux, info));
            } else {
                flux.resume();
            }
        });
        analyseur.on('close', () => Promise.all(fichiers).then(() => resoudre(champs), rejeter));
        analyseur.on('error', (e) => {
            e.statut = 400;
            rejeter(e);
        });
        req.pipe(analyseur);
    });
}

// ---------------------------------------------------------------- module de validation
function lireCertificat(base64) {
    const texte = String(base64).replace(/&#(13|x[dD]);/g, '').trim();
    if (texte.includes('-----BEGIN')) {
        return new crypto.X509Certificate(texte);
    }
    const der = Buffer.from(texte.replace(/\s+/g, ''), 'base64');
    if (der.length === 0) {
        throw new Error('certificat vide');
    }
    return new crypto.X509Certificate(der);
}

// Numéros de série (hexadécimaux) des certificats révoqués, un par ligne ; pas de liste : aucun.
function numeroSerieNormalise(numero) {
    return String(numero).replace(/[^0-9a-fA-F]/g, '').replace(/^0+/, '').toUpperCase();
}

function estRevoque(cert) {
    let liste = '';
    try {
        liste = fs.readFileSync(path.join(DOSSIER, 'revoques.txt'), 'utf8');
    } catch (e) {
        return false;
    }
    return liste.split(/\r?\n/).map(numeroSerieNormalise).includes(numeroSerieNormalise(cert.serialNumber));
}

// dateSignature : l'heure de signature (SigningTime) ; pour un certificat seul, l'heure présente.
function indicateursCertificat(cert, dateSignature) {
    const maintenant = Date.now();
    const periodiciteValide = maintenant >= Date.parse(cert.validFrom) && maintenant <= Date.parse(cert.validTo);
    let chaineValide = false;
    try {
        chaineValide = cert.issuer === cert.subject && cert.verify(cert.publicKey);
    } catch (e) {
        chaineValide = false;
    }
    return {
        dateSignatureValide: dateSignature >= Date.parse(cert.validFrom) && dateSignature <= Date.parse(cert.validTo),
        periodiciteValide: periodiciteValide,
        chaineDeCertificationValide: chaineValide,
        absenceRevocationCRL: !estRevoque(cert),
        repertoiresChaineCertification: [],
        repertoiresRevocation: []
    };
}

function traiterValidation(champs) {
    const typeEchange = champs.typeEchange;
    if (typeEchange === 'RetourDateServeur') {
        return { codeRetour: 0, dateISO8601: dateIso8601(new Date()) };
    }
    if (typeEchange === 'EnrichissementSignature' || typeEchange === 'VerificationSignatureClient') {
        if (!champs.signatureXades) {
            return { codeRetour: 1, message: 'Champ signatureXades absent' };
        }
        const b64 = String(champs.signatureXades).trim();
        const xml = b64.startsWith('<') ? b64 : Buffer.from(b64, 'base64').toString('utf8');
        const trouve = /X509Certificate>([^<]+)</.exec(xml);
        if (!trouve) {
            return { codeRetour: 1, message: 'Aucun certificat X509Certificate dans la signature XAdES' };
        }
        let cert;
        try {
            cert = lireCertificat(trouve[1]);
        } catch (e) {
            return { codeRetour: 1, message: 'Certificat de la signature illisible : ' + e.message };
        }
        const heure = /SigningTime>([^<]+)</.exec(xml);
        const reponse = Object.assign({ codeRetour: 0, message: 'Signature vérifiée' },
            indicateursCertificat(cert, heure ? Date.parse(heure[1]) : NaN));
        if (typeEchange === 'EnrichissementSignature') {
            reponse.signatureXadesServeurEnBase64 = champs.signatureXades;
        }
        return reponse;
    }
    if (!typeEchange && champs.certificat !== undefined) {
        try {
            const cert = lireCertificat(champs.certificat);
            return Object.assign({ codeRetour: 0, message: 'Certificat vérifié' }, indicateursCertificat(cert, Date.now()));
        } catch (e) {
            return { codeRetour: 1, message: 'Certificat illisible : ' + e.message };
        }
    }
    return { codeRetour: 1, message: 'typeEchange inconnu : ' + (typeEchange === undefined ? '(absent)' : typeEchange) };
}

// ---------------------------------------------------------------- dépôt
let sequenceDepot = 0;

function prochainNumeroDepot() {
    if (sequenceDepot === 0) {
        // Reprend après le plus grand numéro déjà présent, pour ne rien écraser d'un lancement à l'autre.
        let max = 0;
        try {
            for (const nom of fs.readdirSync(path.join(DOSSIER, 'depot'))) {
                max = Math.max(max, parseInt(nom, 10) || 0);
            }
        } catch (e) { /* dossier absent : on part de 0 */ }
        sequenceDepot = max;
    }
    return ++sequenceDepot;
}

async function traiterDepot(req, res, url) {
    const dossierDepot = path.join(DOSSIER, 'depot');
    fs.mkdirSync(dossierDepot, { recursive: true });
    const fichiers = {};
    const champs = await lireMultipart(req, (nom, flux, info) => new Promise((resoudre, rejeter) => {
        const chemin = path.join(dossierDepot, prochainNumeroDepot() + '-' + nettoyerNomFichier(nom)
            + '-' + nettoyerNomFichier(info.filename));
        fichiers[nom] = nom in fichiers ? [].concat(fichiers[nom], chemin) : chemin;
        const sortie = fs.createWriteStream(chemin);
        flux.pipe(sortie);
        sortie.on('finish', resoudre);
        sortie.on('error', rejeter);
    }));
    const ligne = JSON.stringify({ chemin: url.pathname + url.search, champs: champs, fichiers: fichiers });
    fs.appendFileSync(path.join(DOSSIER, 'depot.jsonl'), ligne + '\n');
    journal('dépôt enregistré : ' + ligne);
    repondre(res, 200, 'text/plain; charset=utf-8', 'OK');
}

// ---------------------------------------------------------------- horodatage (RFC 3161)
function authentificationTsaValide(req) {
    if (!TSA_LOGIN && !TSA_MOTDEPASSE) {
        return true;
    }
    const m = /^Basic\s+(\S+)$/i.exec(req.headers.authorization || '');
    if (!m) {
        return false;
    }
    const attendu = Buffer.from(TSA_LOGIN + ':' + TSA_MOTDEPASSE, 'utf8');
    const recu = Buffer.from(m[1], 'base64');
    return recu.length === attendu.length && crypto.timingSafeEqual(recu, attendu);
}

async function traiterTsa(req, res) {
    if (!authentificationTsaValide(req)) {
        res.setHeader('WWW-Authenticate', 'Basic realm="TSA"');
        repondre(res, 401, 'text/plain; charset=utf-8', 'Authentification requise');
        return;
    }
    const requete = await lireCorps(req);
    const temporaire = fs.mkdtempSync(path.join(os.tmpdir(), 'stub-tsa-'));
    const fichierRequete = path.join(temporaire, 'requete.tsq');
    const fichierReponse = path.join(temporaire, 'reponse.tsr');
    fs.writeFileSync(fichierRequete, requete);
    execFile('openssl', ['ts', '-reply', '-queryfile', fichierRequete, '-config', path.join(DOSSIER, 'tsa', 'tsa.cnf'),
        '-section', 'tsa_config', '-out', fichierReponse], (err, stdout, stderr) => {
        let reponse = null;
        if (!err) {
            try {
                reponse = fs.readFileSync(fichierReponse);
            } catch (e) {
                stderr += '\n' + e.message;
            }
        }
        fs.rmSync(temporaire, { recursive: true, force: true });
        if (reponse && reponse.length > 0) {
            repondre(res, 200, 'application/timestamp-reply', reponse);
        } else {
            journal('échec openssl ts -reply : ' + String(stderr || (err && err.message)).trim().replace(/\s*\n\s*/g, ' | '));
            repondre(res, 500, 'text/plain; charset=utf-8', stderr || (err && err.message) || 'réponse vide');
        }
    });
}

// ---------------------------------------------------------------- routage HTTP
async function router(req, res) {
    const url = new URL(req.url, 'http://127.0.0.1');
    const chemin = url.pathname;
    const methode = req.method;
    let m;

    if ((methode === 'GET' || methode === 'HEAD') && /^\/validation\/page\/?$/.test(chemin)) {
        repondre(res, 200, 'text/plain; charset=utf-8', 'OK');
    } else if (methode === 'GET' && (m = /^\/api\.php\/ws\/signature\/get\/([^/]+)$/.exec(chemin))) {
        const jeton = decodeURIComponent(m[1]);
        if (!nomSur(jeton)) {
            repondre(res, 404, 'text/plain; charset=utf-8', 'Jeton invalide');
            return;
        }
        repondreFichier(res, path.join(DOSSIER, 'signature', jeton + '.json'), 'application/json; charset=utf-8');
    } else if (methode === 'PUT' && (m = /^\/api\.php\/ws\/signature\/update\/([^/]+)$/.exec(chemin))) {
        const jeton = decodeURIComponent(m[1]);
        if (!nomSur(jeton)) {
            repondre(res, 404, 'text/plain; charset=utf-8', 'Jeton invalide');
            return;
        }
        const corps = await lireCorps(req);
        let code = '<code>OK</code>';
        try {
            JSON.parse(corps.toString('utf8'));
        } catch (e) {
            code = '<code>JSON-INVALIDE</code><messageErreur>' + echapperXml(e.message) + '</messageErreur>';
        }
        const dossierSignature = path.join(DOSSIER, 'signature');
        fs.mkdirSync(dossierSignature, { recursive: true });
        fs.writeFileSync(path.join(dossierSignature, jeton + '-resultat.json'), corps);
        repondre(res, 200, 'text/xml; charset=utf-8', '<reponse>' + code + '</reponse>');
    } else if ((methode === 'GET' || methode === 'HEAD') && chemin === '/pcks11Libs.xml') {
        repondreFichier(res, path.join(DOSSIER, 'pcks11Libs.xml'), 'application/xml; charset=utf-8');
    } else if (methode === 'POST' && chemin.startsWith('/validation/module')) {
        const champs = await lireMultipart(req, null);
        journal('module de validation, champs reçus : ' + Object.keys(champs).join(', '));
        repondreJson(res, traiterValidation(champs));
    } else if (methode === 'POST' && chemin.startsWith('/receptionReponse')) {
        await traiterDepot(req, res, url);
    } else if (methode === 'POST' && chemin === '/tsa') {
        await traiterTsa(req, res);
    } else {
        repondre(res, 404, 'text/plain; charset=utf-8', 'Introuvable : ' + methode + ' ' + chemin);
    }
}

const serveur = http.createServer((req, res) => {
    router(req, res).catch((e) => {
        journal('erreur sur ' + req.method + ' ' + req.url + ' : ' + e.stack);
        if (!res.headersSent) {
            repondre(res, e.statut || 500, 'text/plain; charset=utf-8', 'Erreur : ' + e.message);
        } else {
            res.destroy();
        }
    });
});

// ---------------------------------------------------------------- signalisation socket.io 2
const io = socketIo(serveur, { serveClient: false });

io.on('connection', (socket) => {
    journal('socket.io connexion ' + socket.id);
    socket.on('get_json', (texte) => {
        let token;
        try {
            token = (typeof texte === 'string' ? JSON.parse(texte) : texte).initialisation.token;
        } catch (e) {
            journal('socket.io get_json illisible (' + e.message + ') : ' + texte);
            return;
        }
        const fichier = path.join(DOSSIER, 'travaux', String(token) + '.json');
        if (!nomSur(String(token)) || !fs.existsSync(fichier)) {
            journal('socket.io get_json : travail introuvable pour le token ' + token + ' (' + fichier + ')');
            return;
        }
        journal('socket.io get_json token ' + token + ' -> json_param');
        socket.emit('json_param', fs.readFileSync(fichier).toString('base64'));
    });
    // Lu dès l'arrivée du paquet (middleware) : le client se déconnecte juste après l'envoi, et
    // socket.io 2.5 ignore les événements distribués après la déconnexion.
    socket.use((paquet, suite) => {
        if (paquet[0] === 'refresh_nav') {
            const texte = paquet[1];
            fs.mkdirSync(DOSSIER, { recursive: true });
            const ligne = (typeof texte === 'string' ? texte : JSON.stringify(texte)).replace(/\r?\n/g, ' ');
            fs.appendFileSync(path.join(DOSSIER, 'resultats.jsonl'), ligne + '\n');
            journal('socket.io refresh_nav : ' + ligne);
        }
        suite();
    });
    socket.on('disconnect', (raison) => journal('socket.io déconnexion ' + socket.id + ' (' + raison + ')'));
});

// Journal d'une ligne par requête HTTP (y compris celles de socket.io), posé avant les autres écouteurs.
serveur.prependListener('request', (req, res) => {
    const debut = Date.now();
    res.on('finish', () => journal(req.method + ' ' + req.url + ' -> ' + res.statusCode
        + ' (' + (Date.now() - debut) + ' ms)'));
});

serveur.on('upgrade', (req) => journal('UPGRADE ' + req.url + ' (' + (req.headers.upgrade || '?') + ')'));

fs.mkdirSync(DOSSIER, { recursive: true });
serveur.listen(PORT, '127.0.0.1', () => {
    journal('serveur de remplacement à l\'écoute sur http://127.0.0.1:' + PORT + ', dossier ' + DOSSIER
        + (TSA_LOGIN || TSA_MOTDEPASSE ? ', TSA protégée par authentification Basic' : ''));
});
