#!/usr/bin/env python3
"""Find which files of a module compile: run javac over all its sources, drop the files with
errors, repeat until nothing fails. Prints the excluded files (relative to src/main/java).
usage: fixpoint.py MODULE_DIR [--keep-excludes] [--extra-cp CP]
Builds the modules below it first (mvn package in this checkout, offline)."""
import os, re, subprocess, sys, tempfile, glob
root = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
mod = sys.argv[1].rstrip('/')
args = sys.argv[2:]
src = os.path.join(root, mod, 'src/main/java')
cpfile = tempfile.mktemp()
# build the modules below it in this checkout (reactor, no install) and take the module's class path from
# there; the module itself is packaged with all its sources excluded meanwhile, so its own errors don't stop this
pom = os.path.join(root, mod, 'pom.xml')
pom_text = open(pom).read()
open(pom, 'w').write(re.sub(r'<excludes>.*?</excludes>', '<excludes><exclude>**/*.java</exclude></excludes>', pom_text, count=1, flags=re.S))
try:
    r = subprocess.run(['mvn', '-q', '-o', '-pl', mod, '-am', 'package', '-Dmaven.test.skip=true', 'dependency:build-classpath', '-Dmdep.includeScope=compile',
                        f'-Dmdep.outputFile={cpfile}'], cwd=root, capture_output=True, text=True)
finally:
    open(pom, 'w').write(pom_text)
if r.returncode != 0:
    sys.stderr.write(r.stdout[-3000:] + r.stderr[-3000:]); sys.exit(1)
cp = open(cpfile).read().strip()
if '--extra-cp' in args:
    cp += ':' + args[args.index('--extra-cp') + 1]
lombok = glob.glob(os.path.expanduser('~/.m2/repository/org/projectlombok/lombok/1.18.34/lombok-1.18.34.jar'))[0]
files = sorted(os.path.join(d, f) for d, _, fs in os.walk(src) for f in fs if f.endswith('.java'))
excluded = set()
if '--only' in args:
    only = set(open(args[args.index('--only') + 1]).read().split())
    excluded = set(f for f in files if os.path.relpath(f, src) not in only)
out = tempfile.mkdtemp()
it = 0
while True:
    it += 1
    todo = [f for f in files if f not in excluded]
    if not todo: break
    lst = tempfile.mktemp()
    open(lst, 'w').write('\n'.join(todo))
    r = subprocess.run(['javac', '-d', out, '-cp', cp, '-processorpath', lombok, '-Xmaxerrs', '1000000', '-encoding', 'UTF-8',
                        '-source', '17', '-target', '17', '--add-exports', 'java.base/sun.security.util=ALL-UNNAMED',
                        '-implicit:none', '-nowarn', '-sourcepath', '', '@' + lst], capture_output=True, text=True)
    bad = set()
    for m in re.finditer(r'^(/\S+\.java):\d+: error:', r.stderr, re.M):
        bad.add(m.group(1))
    sys.stderr.write(f'iteration {it}: {len(todo)} files, {len(bad)} with errors\n')
    if r.returncode == 0: break
    if not bad:
        sys.stderr.write(r.stderr[-5000:]); break
    excluded |= bad
for f in sorted(excluded):
    print(os.path.relpath(f, src))
