import os
#!/usr/bin/env python3
"""Lead's integration: prune commons + parts into excludes, regenerate commons exports."""
import os,re,subprocess,sys,glob
from common import ROOT, PRUNE, classpath
CP=classpath()
import importlib.util
spec=importlib.util.spec_from_file_location('prune',os.path.join(os.path.dirname(os.path.abspath(__file__)),'prune.py')); P=importlib.util.module_from_spec(spec); spec.loader.exec_module(P)
def javac(files,out,cp):
    subprocess.run(['rm','-rf',out]); os.makedirs(out)
    open(out+'.args','w').write('\n'.join(files))
    return subprocess.run(['javac','-J-Xmx4g','-proc:none','-nowarn','-Xmaxerrs','1000000','-encoding','UTF-8','--release','17','-d',out,'-cp',cp,'@'+out+'.args'],capture_output=True,text=True)
def prune_dir(src,out,cp,label):
    files=sorted(glob.glob(src+'/**/*.java',recursive=True))
    excl=set()
    while True:
        todo=[f for f in files if f not in excl]
        if not todo: subprocess.run(['rm','-rf',out]); os.makedirs(out); break
        r=javac(todo,out,cp)
        if r.returncode==0: break
        bad=set(re.findall(r'^(/\S+\.java):\d+: error',r.stderr,re.M))
        if not bad: print(r.stderr[-3000:]); sys.exit(1)
        excl|=bad
    print(label,'compiled',len(files)-len(excl),'of',len(files),flush=True)
    return [f[len(src)+1:] for f in sorted(excl)]
def stubs_cp():
    return ':'.join(glob.glob(ROOT+'/stubs/*/target/classes')+glob.glob(ROOT+'/libs/*/target/com.cyderex*.jar'))
if __name__=='__main__':
    co=PRUNE+'/commons'
    ex=prune_dir(ROOT+'/commons/src/main/java',co,CP+':'+stubs_cp(),'commons')
    open(PRUNE+'/commons.excluded','w').write('\n'.join(ex))
    for g in ['generator-helpers','generator-webapp','generator-mobile','debug-runtime']:
        d=ROOT+'/stubs/'+g
        if os.path.isdir(d+'/src/main/java'):
            gx=prune_dir(d+'/src/main/java',d+'/target/classes',CP+':'+stubs_cp()+':'+co,g)
            if gx: print('STUB FILES FAILING',g,gx)
            r=subprocess.run(['cp','-r',d+'/META-INF',d+'/target/classes/'],capture_output=True)
    P.CP=CP+':'+stubs_cp()+':'+co
    P.ROOT=ROOT
    # patch prune's commons path
    order=['003_components','021_units','014_styles','001_ide','005_core','006_ui','002_branding','015_transform','012_installer','009_derivation','004_ui','011_store','013_ui','022_ui','016_ui','018_dbsync','007_core','008_ui','010_ui','017_compare','019_user','020_samples','tests']
    for m in (sys.argv[1:] or order): P.prune(m)
