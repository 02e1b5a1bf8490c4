import os,re,subprocess,sys,glob
from common import ROOT, PRUNE, classpath
import importlib.util
spec=importlib.util.spec_from_file_location('integ',os.path.join(os.path.dirname(os.path.abspath(__file__)),'integrate.py')); I=importlib.util.module_from_spec(spec); spec.loader.exec_module(I)
spec=importlib.util.spec_from_file_location('prune',os.path.join(os.path.dirname(os.path.abspath(__file__)),'prune.py')); P=importlib.util.module_from_spec(spec); spec.loader.exec_module(P)
CP=classpath()
mods=['commons']+sorted(m for m in os.listdir(ROOT) if m[:3].isdigit())
for m in mods:
    src=ROOT+'/'+m+'/src/test/java'
    if not os.path.isdir(src): continue
    main=PRUNE+'/'+m
    ups=':'.join(PRUNE+'/'+d for d in P.closure(m)) if m!='commons' else ''
    cp=CP+':'+I.stubs_cp()+':'+PRUNE+'/commons:'+main+(':'+ups if ups else '')
    ex=I.prune_dir(src,PRUNE+'/test-'+m,cp,m+' tests')
    pom=ROOT+'/'+m+'/pom.xml'; s=open(pom).read()
    block=''.join('            <testExclude>%s</testExclude>\n'%x for x in ex)
    new='          <testExcludes>\n'+block+'          </testExcludes>\n' if ex else ''
    s=re.sub(r'          <testExcludes>\n.*?          </testExcludes>\n','',s,flags=re.S)
    if new: s=s.replace('          </excludes>\n','          </excludes>\n'+new,1)
    open(pom,'w').write(s)
    if ex: print(m,'tests left out:',ex)
