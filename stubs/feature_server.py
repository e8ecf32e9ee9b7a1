#!/usr/bin/env python3
"""Stand-in for the SOAP feature server the commands talk to (the real one cannot be had here).

Listens on localhost:5050 (or the port given as the first argument) for SOAP 1.1 POSTs and keeps,
for the length of its run, the schemas registered and the features inserted, answering from them:
GetCapabilities, DescribeFeatureType (the registered schema with only the asked type's top-level
xsd:element), RegisterFeatureType, Transaction/Insert and GetFeature (mode 'features' or 'count';
filters misp:True, misp:And, misp:PropertyIsGreaterThan). An unknown feature type or operation gets
a SOAP Fault.

    python3 stubs/feature_server.py [port]
"""
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.dom import minidom
from xml.sax.saxutils import escape

SOAP = 'http://schemas.xmlsoap.org/soap/envelope/'
MISP = 'http://www.infosharp.org/misp'
XSD = 'http://www.w3.org/2001/XMLSchema'
WFS = 'http://www.opengis.net/wfs'
GML = 'http://www.opengis.net/gml'

lock = threading.Lock()
schemas = {}    # (namespace, name) -> xsd:schema text
features = []   # (transaction id, (namespace, name), feature element)
last_id = [0]


class Fault(Exception):
    pass


def elements(node):
    return [n for n in node.childNodes if n.nodeType == n.ELEMENT_NODE]


def lookup(node, prefix):
    """The namespace a prefix ('' for the default) stands for at node."""
    attr = 'xmlns:' + prefix if prefix else 'xmlns'
    while node is not None and node.nodeType == node.ELEMENT_NODE:
        if node.hasAttribute(attr):
            return node.getAttribute(attr)
        node = node.parentNode
    return None


def qname(node, text):
    prefix, _, local = text.strip().rpartition(':')
    return (lookup(node, prefix) or '', local)


def used_prefixes(element, found):
    found.add(element.prefix or '')
    for name in element.attributes.keys():
        if ':' in name and not name.startswith('xmlns:'):
            found.add(name.split(':')[0])
    for child in elements(element):
        used_prefixes(child, found)
    return found


def detached(element, qname_values=False):
    """A copy of element that declares the namespaces it uses from its ancestors, to stand on its
    own; with qname_values (a schema, whose attribute values name types) every one in scope."""
    copy = element.cloneNode(True)
    used = used_prefixes(element, set())
    node = element.parentNode
    while node is not None and node.nodeType == node.ELEMENT_NODE:
        for name, value in node.attributes.items():
            prefix = '' if name == 'xmlns' else name[6:] if name.startswith('xmlns:') else None
            if prefix is not None and (qname_values or prefix in used) and not copy.hasAttribute(name):
                copy.setAttribute(name, value)
        node = node.parentNode
    return copy


def text(node):
    return ''.join(t.data for t in node.childNodes if t.nodeType == t.TEXT_NODE).strip()


def prop(feature, tid, path):
    if path == '@_transaction_id_':
        return tid
    node = feature
    for step in path.split('/'):
        local = step.split(':')[-1]
        if local.startswith('@'):
            return node.getAttribute(local[1:])
        found = [e for e in elements(node) if e.localName == local]
        if not found:
            return None
        node = found[0]
    return text(node)


def compare(a, b):
    try:
        return float(a) > float(b)
    except (TypeError, ValueError):
        return a is not None and str(a) > b


def matches(cond, feature, tid):
    if cond.localName == 'True':
        return True
    if cond.localName == 'And':
        return all(matches(c, feature, tid) for c in elements(cond))
    if cond.localName == 'PropertyIsGreaterThan':
        name = [text(e) for e in elements(cond) if e.localName == 'PropertyName'][0]
        literal = [text(e) for e in elements(cond) if e.localName == 'Literal'][0]
        return compare(prop(feature, tid, name), literal)
    raise Fault('Unknown filter ' + cond.localName)


def ns_decls(ns_and_names):
    uris = sorted({ns for ns, _ in ns_and_names})
    return {uri: 'ns%d' % i for i, uri in enumerate(uris)}


def get_capabilities(op):
    prefixes = ns_decls(schemas)
    types = ''.join('<wfs:FeatureType xmlns:%s="%s"><wfs:Name>%s:%s</wfs:Name></wfs:FeatureType>'
                    % (prefixes[ns], escape(ns), prefixes[ns], name) for ns, name in sorted(schemas))
    return ('<wfs:WFS_Capabilities xmlns:wfs="%s" version="1.0.0"><wfs:FeatureTypeList>%s'
            '</wfs:FeatureTypeList></wfs:WFS_Capabilities>' % (WFS, types))


def registered(key):
    if key not in schemas:
        raise Fault('Unknown feature type {%s}%s' % key)
    return key


def describe_feature_type(op):
    names = [e for e in elements(op) if e.localName == 'TypeName']
    if not names:
        raise Fault('DescribeFeatureType without misp:TypeName')
    key = registered(qname(names[0], text(names[0])))
    return '<misp:DescribeFeatureTypeResponse xmlns:misp="%s">%s</misp:DescribeFeatureTypeResponse>' % (
        MISP, schemas[key])


def register_feature_type(op):
    found = [e for e in elements(op) if e.namespaceURI == XSD and e.localName == 'schema']
    if not found:
        raise Fault('RegisterFeatureType without xsd:schema')
    schema = detached(found[0], True)
    tns = schema.getAttribute('targetNamespace')
    names = [e.getAttribute('name') for e in elements(schema) if e.namespaceURI == XSD and e.localName == 'element']
    if not names:
        raise Fault('The schema defines no feature element')
    for name in names:
        copy = schema.cloneNode(True)
        for e in elements(copy):
            if e.namespaceURI == XSD and e.localName == 'element' and e.getAttribute('name') != name:
                copy.removeChild(e)
        schemas[(tns, name)] = copy.toxml()
    return '<misp:RegisterFeatureTypeResponse xmlns:misp="%s">%s</misp:RegisterFeatureTypeResponse>' % (
        MISP, ''.join('<misp:Registered>{%s}%s</misp:Registered>' % (escape(tns), n) for n in names))


def transaction(op):
    inserted = []
    for insert in elements(op):
        if insert.localName != 'Insert':
            raise Fault('Unknown transaction operation ' + insert.localName)
        for feature in elements(insert):
            inserted.append((registered((feature.namespaceURI or '', feature.localName)), detached(feature)))
    for key, feature in inserted:
        last_id[0] += 1
        features.append((last_id[0], key, feature))
    return ('<misp:TransactionResponse xmlns:misp="%s"><misp:TotalInserted>%d</misp:TotalInserted>'
            '<misp:MostRecentTransactionID>%d</misp:MostRecentTransactionID></misp:TransactionResponse>'
            % (MISP, len(inserted), last_id[0]))


def get_feature(op):
    members, count = [], 0
    for query in [e for e in elements(op) if e.localName == 'Query']:
        key = registered(qname(query, query.getAttribute('typeName')))
        filters = [e for e in elements(query) if e.localName == 'Filter']
        conds = elements(filters[0]) if filters else []
        hits = [f for tid, k, f in features if k == key and all(matches(c, f, tid) for c in conds)]
        count += len(hits)
        members += ['<gml:featureMember>%s</gml:featureMember>' % f.toxml() for f in hits]
    if op.getElementsByTagNameNS(MISP, 'Query') and op.getElementsByTagNameNS(MISP, 'Query')[0].getAttribute('mode') == 'count':
        collection = '<misp:FeatureCollection numberOfFeatures="%d"/>' % count
    else:
        collection = '<misp:FeatureCollection numberOfFeatures="%d">%s</misp:FeatureCollection>' % (count, ''.join(members))
    return ('<misp:GetFeatureResponse xmlns:misp="%s" xmlns:gml="%s">%s<misp:MostRecentTransactionID>%d'
            '</misp:MostRecentTransactionID></misp:GetFeatureResponse>' % (MISP, GML, collection, last_id[0]))


OPERATIONS = {'GetCapabilities': get_capabilities, 'DescribeFeatureType': describe_feature_type,
              'RegisterFeatureType': register_feature_type, 'Transaction': transaction,
              'GetFeature': get_feature}


def envelope(body):
    return ('<?xml version="1.0" encoding="UTF-8"?><soap:Envelope xmlns:soap="%s"><soap:Body>%s'
            '</soap:Body></soap:Envelope>' % (SOAP, body)).encode('utf-8')


def answer(request):
    try:
        doc = minidom.parseString(request)
        bodies = doc.getElementsByTagNameNS(SOAP, 'Body')
        ops = elements(bodies[0]) if bodies else []
        if not ops:
            raise Fault('No SOAP body')
        operation = OPERATIONS.get(ops[0].localName) if ops[0].namespaceURI == MISP else None
        if operation is None:
            raise Fault('Unknown operation {%s}%s' % (ops[0].namespaceURI, ops[0].localName))
        with lock:
            return 200, envelope(operation(ops[0]))
    except Fault as e:
        reason = str(e)
    except Exception as e:
        reason = 'Bad request: %s' % e
    return 500, envelope('<soap:Fault><faultcode>soap:Client</faultcode><faultstring>%s</faultstring></soap:Fault>'
                         % escape(reason))


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        status, reply = answer(self.rfile.read(int(self.headers.get('Content-Length', 0))))
        self.send_response(status)
        self.send_header('Content-Type', 'text/xml; charset=UTF-8')
        self.send_header('Content-Length', str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)

    def log_message(self, format, *args):
        pass


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 5050
    print('feature server stand-in on localhost:%d' % port, flush=True)
    ThreadingHTTPServer(('localhost', port), Handler).serve_forever()
