#!/usr/bin/env python3
"""Write a module's excluded files into its pom (maven-compiler-plugin excludes), folding a folder whose
files are all excluded into folder/**. usage: apply_excludes.py MODULE_DIR < list"""
import os, sys, re
root = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
mod = sys.argv[1].rstrip('/')
src = os.path.join(root, mod, 'src/main/java')
ex = set(l.strip() for l in sys.stdin if l.strip())
allf = set(os.path.relpath(os.path.join(d, f), src) for d, _, fs in os.walk(src) for f in fs if f.endswith('.java'))
if not ex <= allf:
    sys.exit('not a list of source files: nothing written')
def files_under(d):
    return {f for f in allf if f.startswith(d + '/')}
folded = []
covered = set()
# shallowest folders first
alld = set()
for f in allf:
    p = os.path.dirname(f)
    while p:
        alld.add(p); p = os.path.dirname(p)
for d in sorted(alld, key=lambda x: (x.count('/'), x)):
    if any(d.startswith(c + '/') for c in folded): continue
    fu = files_under(d)
    if fu and fu <= ex:
        folded.append(d); covered |= fu
lines = [f'{d}/**' for d in folded] + sorted(ex - covered)
# second copies and other pinned entries (out_of_build.OVERRIDES) stay excluded even when they compile
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from out_of_build import OVERRIDES
pinned = [k.split(':', 1)[1] for k in OVERRIDES if k.startswith(mod + ':')]
lines = [p for p in pinned if p not in lines] + lines
pom = os.path.join(root, mod, 'pom.xml')
text = open(pom).read()
body = '\n'.join(f'            <exclude>{l}</exclude>' for l in lines)
text = re.sub(r'<excludes>.*?</excludes>', '<excludes>\n            <!-- EXCLUDES -->\n' + body + '\n          </excludes>', text, count=1, flags=re.S)
open(pom, 'w').write(text)
print(f'{len(ex)} files excluded as {len(lines)} entries')
