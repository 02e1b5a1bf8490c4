import os,re,subprocess,sys,glob
from common import ROOT, PRUNE, classpath
deps={'001_ide':['003_components','014_styles','021_units'],'004_ui':['003_components'],'006_ui':['005_core'],'007_core':['001_ide','003_components','009_derivation','014_styles','016_ui','018_dbsync','021_units'],'008_ui':['001_ide','003_components','007_core','016_ui','018_dbsync','021_units'],'009_derivation':['001_ide'],'010_ui':['001_ide','016_ui'],'011_store':['014_styles'],'013_ui':['004_ui','011_store','014_styles','021_units'],'014_styles':['003_components','021_units'],'016_ui':['001_ide','003_components','004_ui','005_core','006_ui','009_derivation','011_store','013_ui','014_styles','021_units','022_ui'],'017_compare':['001_ide','003_components','004_ui','016_ui','021_units'],'018_dbsync':['001_ide','009_derivation','016_ui'],'019_user':['016_ui'],'020_samples':['016_ui'],'021_units':['003_components'],'022_ui':['001_ide'],'tests':['001_ide','002_branding','003_components','004_ui','005_core','006_ui','007_core','008_ui','009_derivation','010_ui','011_store','012_installer','013_ui','014_styles','015_transform','016_ui','017_compare','018_dbsync','019_user','020_samples','021_units','022_ui']}
CP=classpath()
def closure(m):
    s=[]
    for d in deps.get(m,[]):
        for x in closure(d)+[d]:
            if x not in s: s.append(x)
    return s
def prune(m):
    src=ROOT+'/'+m+'/src/main/java'
    files=sorted(glob.glob(src+'/**/*.java',recursive=True))
    excluded=set()
    out=PRUNE+'/'+m
    cp=CP+':'+':'.join(PRUNE+'/'+d for d in closure(m))
    it=0
    while True:
        it+=1
        subprocess.run(['rm','-rf',out]); os.makedirs(out)
        todo=[f for f in files if f not in excluded]
        if not todo: break
        open(PRUNE+'/'+m+'.args','w').write('\n'.join(todo))
        r=subprocess.run(['javac','-J-Xmx3g','-proc:none','-nowarn','-Xmaxerrs','1000000','-encoding','UTF-8','--release','17','-d',out,'-cp',cp,'@'+PRUNE+'/'+m+'.args'],capture_output=True,text=True)
        if r.returncode==0: break
        bad=set(re.findall(r'^(/\S+\.java):\d+: error',r.stderr,re.M))
        if not bad:
            print(m,'javac failed without file errors',r.stderr[-2000:]); sys.exit(1)
        excluded|=bad
        print(m,'iter',it,'excluded',len(excluded),'of',len(files),flush=True)
    print(m,'DONE compiled',len(files)-len(excluded),'of',len(files),flush=True)
    open(PRUNE+'/'+m+'.excluded','w').write('\n'.join(sorted(f[len(src)+1:] for f in excluded)))
if __name__=='__main__':
    for m in sys.argv[1:]: prune(m)
