import os,re,glob,subprocess,sys,fnmatch
from common import ROOT, PRUNE, classpath
mods=['commons']+sorted(m for m in os.listdir(ROOT) if m[:3].isdigit())
bad=False
for m in mods:
    pom=open(ROOT+'/'+m+'/pom.xml').read()
    pats=re.findall(r'<exclude>([^<]+)</exclude>',pom.split('<excludes>')[1].split('</excludes>')[0]) if '<excludes>' in pom else []
    src=ROOT+'/'+m+'/src/main/java'
    allf=[f[len(src)+1:] for f in glob.glob(src+'/**/*.java',recursive=True)]
    def ex(f):
        for p in pats:
            if p.endswith('/**') and f.startswith(p[:-2]): return True
            if p=='**/*.java' or p==f: return True
        return False
    old=set(f for f in allf if ex(f))
    newp=PRUNE+'/'+m+'.excluded'
    new=set(l for l in open(newp).read().split('\n') if l) if os.path.exists(newp) else set()
    # a file in the build before must stay in it (new files of commons may be new here)
    gone=[f for f in allf if f not in old and f in new and subprocess.run(['git','-C',os.environ.get('GIT_ROOT',ROOT),'cat-file','-e','HEAD:%s/src/main/java/%s'%(m,f)],capture_output=True).returncode==0]
    if gone:
        bad=True; print(m,'REGRESSED (was built, now fails):',gone[:20])
    print(m,'excluded before',len(old),'now',len(new))
sys.exit(1 if bad else 0)
