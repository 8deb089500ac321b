#!/usr/bin/env python3
"""A STAND-IN, for local runs and tests only, for three cloud services that cannot be reached here:
the AWS Glue Data Catalog (read, AWS JSON 1.1), the Alibaba Cloud DLF metastore (read and write,
ROA JSON) and OSS (object copy). It is not those services: it keeps one in-memory catalog per
service, filled from a seed file, and answers the real client SDKs on one local port.

    python3 stubs/cloud_stub.py --port PORT [--seed FILE] [--max-body BYTES] [--oss-bucket NAME]

Its first line on stdout is "listening on PORT". CatalogIds and signatures are not checked.
"""
import argparse
import json
import re
import sys
import threading
import time
import uuid
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit


class ApiError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


# ---------------------------------------------------------------- filter expressions
NUMERIC_TYPES = ('tinyint', 'smallint', 'int', 'integer', 'bigint', 'float', 'double', 'decimal')
KEYWORDS = ('AND', 'OR', 'NOT', 'IN', 'BETWEEN', 'LIKE')
TOKEN = re.compile(r"\s*(?:(?P<num>-?\d+(?:\.\d+)?)(?![A-Za-z_])|'(?P<sq>(?:[^']|'')*)'|\"(?P<dq>[^\"]*)\""
                   r"|(?P<op><>|!=|<=|>=|=|<|>|\(|\)|,)|(?P<word>[A-Za-z_][A-Za-z0-9_]*)|`(?P<bq>[^`]+)`)")


def tokenize(text):
    tokens, pos, text = [], 0, text.strip()
    while pos < len(text):
        m = TOKEN.match(text, pos)
        if not m:
            raise ValueError('unexpected input at ' + str(pos) + ': ' + text[pos:])
        pos = m.end()
        if m.group('num') is not None:
            tokens.append(('val', m.group('num'), True))
        elif m.group('sq') is not None or m.group('dq') is not None:
            s = m.group('sq')
            tokens.append(('val', s.replace("''", "'") if s is not None else m.group('dq'), False))
        elif m.group('op'):
            tokens.append(('op', m.group('op')))
        elif m.group('word') and m.group('word').upper() in KEYWORDS:
            tokens.append(('kw', m.group('word').upper()))
        else:
            tokens.append(('id', m.group('word') or m.group('bq')))
    return tokens


class Filter:
    """Compiles an expression over partition keys into a predicate on a partition's values."""

    def __init__(self, text, keys):
        self.keys = [(k.get('Name', '').lower(), (k.get('Type') or 'string').lower()) for k in keys]
        self.toks, self.i = tokenize(text), 0
        if not self.toks:
            raise ValueError('empty expression')
        self.fn = self.disjunction()
        if self.i != len(self.toks):
            raise ValueError('unexpected token ' + str(self.toks[self.i][1]))

    def matches(self, values):
        return self.fn(values)

    def peek(self, *want):
        return self.i < len(self.toks) and self.toks[self.i][:2] in want

    def take(self, kind=None):
        if self.i >= len(self.toks) or (kind and self.toks[self.i][0] != kind):
            raise ValueError('unexpected end of expression' if self.i >= len(self.toks)
                             else 'unexpected token ' + str(self.toks[self.i][1]))
        self.i += 1
        return self.toks[self.i - 1]

    def disjunction(self):
        parts = [self.conjunction()]
        while self.peek(('kw', 'OR')):
            self.take()
            parts.append(self.conjunction())
        return parts[0] if len(parts) == 1 else (lambda v: any(p(v) for p in parts))

    def conjunction(self):
        parts = [self.negation()]
        while self.peek(('kw', 'AND')):
            self.take()
            parts.append(self.negation())
        return parts[0] if len(parts) == 1 else (lambda v: all(p(v) for p in parts))

    def negation(self):
        if self.peek(('kw', 'NOT')):
            self.take()
            inner = self.negation()
            return lambda v: not inner(v)
        if self.peek(('op', '(')):
            self.take()
            inner = self.disjunction()
            if self.take('op')[1] != ')':
                raise ValueError('missing )')
            return inner
        return self.comparison()

    def comparison(self):
        name = self.take('id')[1].lower()
        index = next((n for n, (k, _) in enumerate(self.keys) if k == name), None)
        if index is None:
            raise ValueError('unknown partition key ' + name)
        numeric = self.keys[index][1].split('(')[0] in NUMERIC_TYPES

        def literal():
            text = self.take('val')[1]
            return float(text) if numeric else text

        def value(v):
            return float(v[index]) if numeric else v[index]

        negate = False
        if self.peek(('kw', 'NOT')):
            self.take()
            negate = True
        if self.peek(('kw', 'IN')):
            self.take()
            if self.take('op')[1] != '(':
                raise ValueError('IN needs (')
            options = [literal()]
            while self.peek(('op', ',')):
                self.take()
                options.append(literal())
            if self.take('op')[1] != ')':
                raise ValueError('missing )')
            test = lambda v: value(v) in options
        elif self.peek(('kw', 'BETWEEN')):
            self.take()
            low = literal()
            if self.take('kw')[1] != 'AND':
                raise ValueError('BETWEEN needs AND')
            high = literal()
            test = lambda v: low <= value(v) <= high
        elif self.peek(('kw', 'LIKE')):
            self.take()
            pattern = re.compile(''.join('.*' if c == '%' else '.' if c == '_' else re.escape(c)
                                         for c in str(self.take('val')[1])), re.S)
            test = lambda v: pattern.fullmatch(v[index]) is not None
        elif negate:
            raise ValueError('NOT must precede IN, BETWEEN or LIKE here')
        else:
            op = self.take('op')[1]
            if op not in ('=', '!=', '<>', '<', '<=', '>', '>='):
                raise ValueError('unexpected operator ' + op)
            right = literal()
            compare = {'=': lambda a: a == right, '!=': lambda a: a != right, '<>': lambda a: a != right,
                       '<': lambda a: a < right, '<=': lambda a: a <= right,
                       '>': lambda a: a > right, '>=': lambda a: a >= right}[op]
            test = lambda v: compare(value(v))
        return (lambda v: not test(v)) if negate else test


def compile_filter(text, keys, status, code):
    try:
        return Filter(text, keys or [])
    except ValueError as e:
        raise ApiError(status, code, 'invalid expression "' + text + '": ' + str(e))


def select(partitions, text, keys, code):
    if not text:
        return list(partitions)
    flt = compile_filter(text, keys, 400, code)
    try:
        return [p for p in partitions if flt.matches(p.get('Values') or [])]
    except (ValueError, IndexError) as e:
        raise ApiError(400, code, 'cannot apply expression "' + text + '": ' + str(e))


def page(items, token, size, default_size=100):
    start = int(token) if token else 0
    size = int(size) if size else default_size
    end = start + max(size, 1)
    return items[start:end], (str(end) if end < len(items) else '')


# ---------------------------------------------------------------- state
class Catalog:
    """One service's catalog: databases, tables, partitions (per table, in insertion order) and functions."""

    def __init__(self, seed, db_key, table_key, func_key):
        self.databases, self.tables, self.partitions, self.functions = {}, {}, {}, {}
        for db in seed.get('databases', []):
            self.databases[db[db_key]] = db
        for t in seed.get('tables', []):
            self.tables[(t['DatabaseName'], t[table_key])] = t
            self.partitions[(t['DatabaseName'], t[table_key])] = {}
        for p in seed.get('partitions', []):
            self.partitions.setdefault((p['DatabaseName'], p['TableName']), {})[tuple(p['Values'])] = p
        for f in seed.get('functions', []):
            self.functions[(f['DatabaseName'], f[func_key])] = f

    def tables_of(self, db):
        return [t for (d, _), t in self.tables.items() if d == db]

    def functions_of(self, db):
        return [f for (d, _), f in self.functions.items() if d == db]


# ---------------------------------------------------------------- Glue
def glue_db(cat, name):
    if name not in cat.databases:
        raise ApiError(400, 'EntityNotFoundException', 'Database ' + str(name) + ' not found.')
    return cat.databases[name]


def glue_table(cat, db, name):
    glue_db(cat, db)
    if (db, name) not in cat.tables:
        raise ApiError(400, 'EntityNotFoundException', 'Table ' + str(db) + '.' + str(name) + ' not found.')
    return cat.tables[(db, name)]


def glue_partition_out(p, exclude_columns):
    if not exclude_columns or 'StorageDescriptor' not in p:
        return p
    sd = dict(p['StorageDescriptor'])
    sd.pop('Columns', None)
    return dict(p, StorageDescriptor=sd)


def glue_call(cat, op, req):
    db = req.get('DatabaseName')
    if op == 'GetDatabases':
        items, token = page(list(cat.databases.values()), req.get('NextToken'), req.get('MaxResults'))
        return dict({'DatabaseList': items}, **({'NextToken': token} if token else {}))
    if op == 'GetTables':
        glue_db(cat, db)
        items, token = page(cat.tables_of(db), req.get('NextToken'), req.get('MaxResults'))
        return dict({'TableList': items}, **({'NextToken': token} if token else {}))
    if op == 'GetTable':
        return {'Table': glue_table(cat, db, req.get('Name'))}
    if op == 'GetPartitions':
        table = glue_table(cat, db, req.get('TableName'))
        parts = select(cat.partitions[(db, table['Name'])].values(), req.get('Expression'),
                       table.get('PartitionKeys'), 'InvalidInputException')
        items, token = page(parts, req.get('NextToken'), req.get('MaxResults'), 1000)
        items = [glue_partition_out(p, req.get('ExcludeColumnSchema')) for p in items]
        return dict({'Partitions': items}, **({'NextToken': token} if token else {}))
    if op == 'BatchGetPartition':
        table = glue_table(cat, db, req.get('TableName'))
        parts = cat.partitions[(db, table['Name'])]
        found = [parts[tuple(k.get('Values', []))] for k in req.get('PartitionsToGet', [])
                 if tuple(k.get('Values', [])) in parts]
        return {'Partitions': found, 'UnprocessedKeys': []}
    if op == 'GetUserDefinedFunctions':
        glue_db(cat, db)
        try:
            pattern = re.compile(req.get('Pattern') or '.*')
        except re.error as e:
            raise ApiError(400, 'InvalidInputException', 'invalid pattern: ' + str(e))
        funcs = [f for f in cat.functions_of(db) if pattern.fullmatch(f['FunctionName'])]
        items, token = page(funcs, req.get('NextToken'), req.get('MaxResults'))
        return dict({'UserDefinedFunctions': items}, **({'NextToken': token} if token else {}))
    raise ApiError(400, 'InvalidActionException', 'operation ' + op + ' is not served by this stand-in')


# ---------------------------------------------------------------- DLF
def already_exists(what):
    return ApiError(400, 'AlreadyExists', what + ' already exists')


def not_found(what):
    return ApiError(404, 'NoSuchObject', what + ' not found')


def item_error(code, message):
    return {'Code': code, 'Message': message}


def dlf_db(cat, name):
    if name not in cat.databases:
        raise not_found('Database ' + str(name))
    return cat.databases[name]


def dlf_table(cat, db, name):
    dlf_db(cat, db)
    if (db, name) not in cat.tables:
        raise not_found('Table ' + str(db) + '.' + str(name))
    return cat.tables[(db, name)]


def with_time(obj, old=None):
    obj = dict(obj)
    if obj.get('CreateTime') is None:
        obj['CreateTime'] = (old or {}).get('CreateTime') or int(time.time())
    return obj


def key_shape(keys):
    return [(k.get('Name'), k.get('Type')) for k in keys or []]


def partition_name(table, values):
    return '/'.join(k.get('Name') + '=' + v for k, v in zip(table.get('PartitionKeys') or [], values))


def add_partition(cat, table, db, tbl, p, if_not_exists):
    values = tuple(p.get('Values') or [])
    if len(values) != len(table.get('PartitionKeys') or []):
        return item_error('InvalidInput', 'Partition values ' + str(list(values)) + ' do not match the '
                          + str(len(table.get('PartitionKeys') or [])) + ' partition keys of ' + db + '.' + tbl)
    parts = cat.partitions[(db, tbl)]
    if values in parts:
        return None if if_not_exists else item_error(
            'AlreadyExists', 'Partition ' + str(list(values)) + ' of ' + db + '.' + tbl + ' already exists')
    parts[values] = with_time(dict(p, DatabaseName=db, TableName=tbl))
    return None


def dlf_call(cat, method, path, query, body):
    q = {k: v[0] for k, v in query.items()}
    b = body
    db = b.get('DatabaseName', q.get('DatabaseName'))
    base = '/api/metastore/catalogs/databases'
    route = (method, path)
    if route == ('POST', base):
        d = b.get('DatabaseInput') or {}
        if d.get('Name') in cat.databases:
            raise already_exists('Database ' + str(d.get('Name')))
        cat.databases[d.get('Name')] = with_time(d)
        return {}
    if route == ('PUT', base):
        old = dlf_db(cat, b.get('Name'))
        cat.databases[b.get('Name')] = with_time(dict(b.get('DatabaseInput') or {}, Name=b.get('Name')), old)
        return {}
    if route == ('DELETE', base):
        name = q.get('Name')
        dlf_db(cat, name)
        held = cat.tables_of(name) or cat.functions_of(name)
        if held and q.get('Cascade', 'false').lower() != 'true':
            raise ApiError(400, 'InvalidOperation', 'Database ' + name + ' is not empty')
        for key in [k for k in cat.tables if k[0] == name]:
            del cat.tables[key], cat.partitions[key]
        for key in [k for k in cat.functions if k[0] == name]:
            del cat.functions[key]
        del cat.databases[name]
        return {}
    if route == ('GET', base + '/list'):
        items, token = page(list(cat.databases.values()), q.get('NextPageToken'), q.get('PageSize'))
        return {'Databases': items, 'NextPageToken': token}
    if route == ('POST', base + '/tables/batchcreate'):
        dlf_db(cat, db)
        errors = []
        for t in b.get('TableInputs') or []:
            name = t.get('TableName')
            if (db, name) in cat.tables:
                if not b.get('IfNotExists'):
                    errors.append({'TableName': name, 'ErrorDetail': item_error(
                        'AlreadyExists', 'Table ' + db + '.' + str(name) + ' already exists')})
                continue
            cat.tables[(db, name)] = with_time(dict(t, DatabaseName=db))
            cat.partitions[(db, name)] = {}
        return {'TableErrors': errors}
    if route == ('POST', base + '/tables'):
        dlf_db(cat, db)
        t = b.get('TableInput') or {}
        if (db, t.get('TableName')) in cat.tables:
            raise already_exists('Table ' + db + '.' + str(t.get('TableName')))
        cat.tables[(db, t.get('TableName'))] = with_time(dict(t, DatabaseName=db))
        cat.partitions[(db, t.get('TableName'))] = {}
        return {}
    if route == ('GET', base + '/tables'):
        return {'Table': dlf_table(cat, db, q.get('TableName'))}
    if route == ('PUT', base + '/tables'):
        name = b.get('TableName')
        old = dlf_table(cat, db, name)
        t = b.get('TableInput') or {}
        if key_shape(old.get('PartitionKeys')) != key_shape(t.get('PartitionKeys')) \
                and not b.get('AllowPartitionKeyChange'):
            raise ApiError(400, 'InvalidOperation', 'Table ' + db + '.' + name + ': partition keys can not be changed')
        cat.tables[(db, name)] = with_time(dict(t, DatabaseName=db, TableName=name), old)
        return {}
    if route == ('DELETE', base + '/tables'):
        dlf_table(cat, db, q.get('TableName'))
        del cat.tables[(db, q.get('TableName'))], cat.partitions[(db, q.get('TableName'))]
        return {}
    # Listing the tables or functions of a database that is not there gives an empty list.
    if route == ('GET', '/api/metastore/databases/tables/list'):
        items, token = page(cat.tables_of(db), q.get('NextPageToken'), q.get('PageSize'))
        return {'Tables': items, 'NextPageToken': token}
    if route == ('POST', base + '/functions'):
        dlf_db(cat, db)
        f = b.get('FunctionInput') or {}
        if (db, f.get('FunctionName')) in cat.functions:
            raise already_exists('Function ' + db + '.' + str(f.get('FunctionName')))
        cat.functions[(db, f.get('FunctionName'))] = with_time(dict(f, DatabaseName=db))
        return {}
    if route == ('PUT', base + '/functions'):
        dlf_db(cat, db)
        name = b.get('FunctionName')
        if (db, name) not in cat.functions:
            raise not_found('Function ' + db + '.' + str(name))
        cat.functions[(db, name)] = with_time(dict(b.get('FunctionInput') or {}, DatabaseName=db, FunctionName=name),
                                              cat.functions[(db, name)])
        return {}
    if route == ('DELETE', base + '/functions'):
        dlf_db(cat, db)
        if (db, q.get('FunctionName')) not in cat.functions:
            raise not_found('Function ' + db + '.' + str(q.get('FunctionName')))
        del cat.functions[(db, q.get('FunctionName'))]
        return {}
    if route == ('GET', base + '/functions/list'):
        items, token = page(cat.functions_of(db), q.get('NextPageToken'), q.get('PageSize'))
        return {'Functions': items, 'NextPageToken': token}
    if path.startswith(base + '/tables/partitions/'):
        tbl = b.get('TableName')
        table = dlf_table(cat, db, tbl)
        parts = cat.partitions[(db, tbl)]
        action = path[len(base + '/tables/partitions/'):]
        values = [tuple(v.get('Values') or []) for v in b.get('PartitionValueList') or []]
        if action == 'batchcreate':
            errors, created = [], []
            for p in b.get('PartitionInputs') or []:
                error = add_partition(cat, table, db, tbl, p, b.get('IfNotExists'))
                if error:
                    errors.append({'PartitionValues': p.get('Values'), 'ErrorDetail': error})
                elif b.get('NeedResult'):
                    created.append(parts[tuple(p.get('Values') or [])])
            return {'PartitionErrors': errors, 'Partitions': created}
        if action == 'batchupdate':
            errors = []
            for p in b.get('PartitionInputs') or []:
                key = tuple(p.get('Values') or [])
                if key not in parts:
                    errors.append({'PartitionValues': list(key), 'ErrorDetail': item_error(
                        'NoSuchObject', 'Partition ' + str(list(key)) + ' of ' + db + '.' + tbl + ' not found')})
                    continue
                parts[key] = with_time(dict(p, DatabaseName=db, TableName=tbl), parts[key])
            return {'PartitionErrors': errors}
        if action == 'batchdelete':
            errors = []
            for key in values:
                if key in parts:
                    del parts[key]
                elif not b.get('IfExists'):
                    errors.append({'PartitionValues': list(key), 'ErrorDetail': item_error(
                        'NoSuchObject', 'Partition ' + str(list(key)) + ' of ' + db + '.' + tbl + ' not found')})
            return {'PartitionErrors': errors}
        if action == 'batchget':
            return {'Partitions': [parts[k] for k in values if k in parts], 'PartitionErrors': []}
        if action == 'listbyfilter':
            listed = select(parts.values(), b.get('Filter'), table.get('PartitionKeys'), 'InvalidInput')
        else:
            prefix = list(b.get('PartialPartValues') or [])
            listed = [p for p in parts.values() if list(p.get('Values') or [])[:len(prefix)] == prefix]
        if action in ('list', 'listbyfilter'):
            items, token = page(listed, b.get('NextPageToken'), b.get('PageSize'))
            return {'Partitions': items, 'NextPageToken': token}
        if action == 'names':
            items, token = page(listed, b.get('NextPageToken'), b.get('PageSize'))
            return {'PartitionNames': [partition_name(table, p.get('Values') or []) for p in items],
                    'NextPageToken': token}
    raise ApiError(404, 'InvalidAction', method + ' ' + path + ' is not served by this stand-in')


# ---------------------------------------------------------------- HTTP
class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    disable_nagle_algorithm = True
    server_version = 'cloud-stub'

    def log_message(self, fmt, *args):
        pass

    def reply(self, status, body, content_type, headers=None):
        data = body if isinstance(body, bytes) else body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(data)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self):
        request_id = str(uuid.uuid4())
        url = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        target = self.headers.get('X-Amz-Target')
        try:
            with self.server.lock:
                if target:
                    result = glue_call(self.server.glue, target.split('.')[-1], json.loads(body or b'{}'))
                    self.reply(200, json.dumps(result), 'application/x-amz-json-1.1', {'x-amzn-RequestId': request_id})
                elif url.path.startswith('/api/metastore/'):
                    if len(body) > self.server.max_body:
                        raise ApiError(413, 'EntityTooLarge', 'Request Entity Too Large')
                    result = dlf_call(self.server.dlf, self.command, url.path, parse_qs(url.query, keep_blank_values=True),
                                      json.loads(body) if body else {})
                    result.update({'Code': 'OK', 'Success': True, 'RequestId': request_id})
                    self.reply(200, json.dumps(result), 'application/json;charset=utf-8')
                else:
                    self.oss(unquote(url.path.lstrip('/')), body, request_id)
        except ApiError as e:
            if target:
                self.reply(e.status, json.dumps({'__type': e.code, 'Message': e.message}),
                           'application/x-amz-json-1.1', {'x-amzn-RequestId': request_id})
            elif url.path.startswith('/api/metastore/'):
                self.reply(e.status, json.dumps({'Code': e.code, 'Message': e.message, 'RequestId': request_id,
                                                 'Success': False}), 'application/json;charset=utf-8')
            else:
                xml = ('<?xml version="1.0" encoding="UTF-8"?>\n<Error><Code>%s</Code><Message>%s</Message>'
                       '<RequestId>%s</RequestId><HostId>127.0.0.1</HostId></Error>' % (e.code, e.message, request_id))
                self.reply(e.status, xml, 'application/xml', {'x-oss-request-id': request_id})

    def oss(self, key, body, request_id):
        objects = self.server.oss
        bucket = self.server.oss_bucket
        # The OSS SDK names the bucket in the path for an IP endpoint, and leaves it out for a
        # custom domain, which stands for --oss-bucket.
        if re.fullmatch(r'[\d.]+|\[[0-9a-fA-F:]+\]', self.headers.get('Host', '').rsplit(':', 1)[0]):
            bucket, _, key = key.partition('/')
        headers = {'x-oss-request-id': request_id}
        source = self.headers.get('x-oss-copy-source')
        if self.command == 'PUT' and source:
            src_bucket, _, src_key = unquote(source).lstrip('/').partition('/')
            if (src_bucket, src_key) not in objects:
                raise ApiError(404, 'NoSuchKey', 'The specified key does not exist.')
            objects[(bucket, key)] = objects[(src_bucket, src_key)]
            etag = '"%032x"' % (hash(objects[(bucket, key)]) & (2 ** 128 - 1))
            xml = ('<?xml version="1.0" encoding="UTF-8"?>\n<CopyObjectResult><ETag>%s</ETag>'
                   '<LastModified>%s</LastModified></CopyObjectResult>'
                   % (etag, time.strftime('%Y-%m-%dT%H:%M:%S.000Z', time.gmtime())))
            self.reply(200, xml, 'application/xml', dict(headers, ETag=etag))
        elif self.command == 'GET':
            if (bucket, key) not in objects:
                raise ApiError(404, 'NoSuchKey', 'The specified key does not exist.')
            self.reply(200, objects[(bucket, key)], 'application/octet-stream',
                       dict(headers, **{'Last-Modified': formatdate(usegmt=True)}))
        else:
            raise ApiError(405, 'MethodNotAllowed', self.command + ' is not served by this stand-in')

    do_GET = do_POST = do_PUT = do_DELETE = handle_any


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        # A client closing a kept-alive connection is not an error of the stand-in.
        if not isinstance(sys.exc_info()[1], ConnectionError):
            super().handle_error(request, client_address)


def main():
    parser = argparse.ArgumentParser(description='Stand-in for Glue, DLF and OSS (local runs and tests only).')
    parser.add_argument('--port', type=int, default=0)
    parser.add_argument('--seed')
    parser.add_argument('--max-body', type=int, default=8 * 1024 * 1024)
    parser.add_argument('--oss-bucket', default='bucket')
    args = parser.parse_args()
    seed = {}
    if args.seed:
        with open(args.seed, encoding='utf-8') as f:
            seed = json.load(f)
    server = Server(('127.0.0.1', args.port), Handler)
    server.lock = threading.Lock()
    server.max_body = args.max_body
    server.oss_bucket = args.oss_bucket
    server.glue = Catalog(seed.get('glue', {}), 'Name', 'Name', 'FunctionName')
    server.dlf = Catalog(seed.get('dlf', {}), 'Name', 'TableName', 'FunctionName')
    server.oss = {(b, k): v.encode('utf-8') for b, objs in seed.get('oss', {}).items() for k, v in objs.items()}
    print('listening on %d' % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
