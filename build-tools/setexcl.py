import os,sys,glob
from common import ROOT, PRUNE, classpath
def patterns(m, excluded):
    src=ROOT+'/'+m+'/src/main/java'
    allf=[f[len(src)+1:] for f in glob.glob(src+'/**/*.java',recursive=True)]
    ex=set(excluded)
    out=[]
    def walk(d):
        under=[f for f in allf if f.startswith(d)]
        if under and all(f in ex for f in under):
            out.append(d+'**'); return
        # files directly in d
        for f in sorted(under):
            rest=f[len(d):]
            if '/' not in rest and f in ex: out.append(f)
        subs=sorted({f[len(d):].split('/')[0] for f in under if '/' in f[len(d):]})
        for s in subs: walk(d+s+'/')
    walk('')
    return out
for m in sys.argv[1:]:
    p=PRUNE+'/'+m+'.excluded'
    ex=[l for l in open(p).read().split('\n') if l] if os.path.exists(p) else []
    if m=='tests': ex=sorted(set(ex)|set(l for l in open(os.path.join(os.path.dirname(os.path.abspath(__file__)),'platform-test-excludes.txt')).read().split('\n') if l))
    pats=patterns(m,ex) if ex else []
    if pats==['**']: pats=['**/*.java']
    pom=open(ROOT+'/'+m+'/pom.xml').read()
    s=''.join('            <exclude>%s</exclude>\n'%x for x in pats)
    import re
    pom=re.sub(r'(<excludes>\n)(.*?)(          </excludes>)', lambda mm: mm.group(1)+s+mm.group(3), pom, flags=re.S) if '@EXCLUDES@' not in pom else pom.replace('@EXCLUDES@',s)
    open(ROOT+'/'+m+'/pom.xml','w').write(pom)
    print(m,len(ex),'files',len(pats),'patterns')
