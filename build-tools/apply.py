import os,re,glob,subprocess,sys,fnmatch
from common import ROOT, PRUNE, classpath
mods=['commons']+sorted(m for m in os.listdir(ROOT) if m[:3].isdigit())
bad=False
FIRST=subprocess.run(['git','-C',os.environ.get('GIT_ROOT',ROOT),'rev-list','--max-parents=0','HEAD'],capture_output=True,text=True).stdout.split()[0]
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
    # a file of the first commit that was in the build must stay in it (files written since may come and go)
    gone=[f for f in allf if f not in old and f in new and subprocess.run(['git','-C',os.environ.get('GIT_ROOT',ROOT),'cat-file','-e','%s:%s/src/main/java/%s'%(FIRST,m,f)],capture_output=True).returncode==0]
    if gone:
        bad=True; print(m,'REGRESSED (was built, now fails):',gone[:20])
    print(m,'excluded before',len(old),'now',len(new))
sys.exit(1 if bad else 0)
