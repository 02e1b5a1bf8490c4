import os,re,sys,subprocess
from common import ROOT, PRUNE, classpath
from common import ids, names, act, B
act.update({'006_ui':'com.cyderex.ide.debug.ui.WebDebugUI','001_ide':'com.cyderex.ide.core.WRCorePlugin','019_user':'com.cyderex.ide.ui.doc.user.DocPlugin','020_samples':'com.cyderex.ide.ui.samples.WRSamplesPlugin'})
act['commons']='com.cyderex.commons.internal.CommonsActivator'
# packages served by the platform's own bundles (Require-Bundle) or the JDK are not imported
PLATFORM=('org.eclipse.','org.osgi.','java.','javax.xml.','javax.imageio','javax.swing','javax.crypto','javax.net','javax.naming','javax.security','javax.sql','org.w3c.','org.xml.sax','javax.script','javax.management','org.ietf')
OPTIONAL=('javax.annotation',)
LIBS=('com.sun.net.httpserver','com.google.common','org.apache.commons','org.dom4j','org.jaxen','groovy.','org.codehaus.groovy','org.hibernate','com.fasterxml','com.jcraft','com.lowagie','com.icl.saxon','org.json','com.openshift','com.amazonaws','org.apache.http','javax.wsdl','javax.servlet','org.apache.log4j','com.google.zxing','javax.annotation','org.apache.tools.ant')
def gen(mod, extra_req=()):
    src=ROOT+'/'+mod+'/src/main/java'
    exf=PRUNE+'/'+mod+'.excluded'
    ex=set(l for l in open(exf).read().split('\n') if l) if os.path.exists(exf) else set()
    need=set(); pkgs=set(); imps=set()
    for root,_,fs in os.walk(src):
        for f in fs:
            if not f.endswith('.java'): continue
            rel=os.path.join(root,f)[len(src)+1:]
            if rel in ex: continue
            pkgs.add(root[len(src)+1:].replace('/','.'))
            for m in re.finditer(r'^import (static )?([\w.]+?)(\.\*)?;', open(os.path.join(root,f)).read(), re.M):
                name=m.group(2)
                for pre,bb in B:
                    if name.startswith(pre+'.'): need.add(bb); break
                if m.group(3) and not m.group(1): p=name
                else:
                    parts=name.split('.'); i=0
                    while i<len(parts) and not parts[i][:1].isupper(): i+=1
                    p='.'.join(parts[:i])
                if p.startswith(LIBS) and p!='org.apache.tools.ant': imps.add(p)
                if p.startswith('org.apache.tools.ant'): need.add('org.apache.ant')
    # the packages the built classes really use (fully qualified names and inherited types too)
    out=PRUNE+'/'+mod
    if os.path.isdir(out) and os.listdir(out):
        r=subprocess.run(['jdeps','-verbose:package',out],capture_output=True,text=True)
        for l in r.stdout.split('\n'):
            f=l.split()
            if len(f)>=4 and f[1]=='->' and f[-2:]==['not','found']:
                if f[2].startswith(LIBS) and f[2]!='org.apache.tools.ant' and not f[2].startswith('org.apache.tools.ant.'): imps.add(f[2])
                if f[2].startswith('org.apache.tools.ant'): need.add('org.apache.ant')
                for pre,bb in B:
                    if (f[2]+'.').startswith(pre+'.'): need.add(bb); break
    p=ROOT+'/'+mod+'/META-INF/MANIFEST.MF'
    old=open(p).read()
    head=old.split('Require-Bundle:')[0]
    head=re.sub(r'Bundle-Activator: .*\n','',head)
    a=act.get(mod)
    if a and (a.replace('.','/')+'.java') not in ex and os.path.exists(src+'/'+a.replace('.','/')+'.java'):
        head=head.replace('Bundle-ActivationPolicy','Bundle-Activator: %s\nBundle-ActivationPolicy'%a)
    hdr={}
    for l in old.split('\n'):
        if l.startswith(' '): hdr[last]+=l[1:]
        elif ':' in l: last,v=l.split(':',1); hdr[last]=v.strip()
    reqs=[r.strip() for r in hdr.get('Require-Bundle','').split(',') if r.strip()]
    reqs=[r for r in reqs if r.startswith('com.cyderex')]
    req=['org.eclipse.core.runtime']+sorted(need-{'org.eclipse.core.runtime','org.eclipse.swt','org.eclipse.osgi'})+[r for r in list(extra_req)+reqs if r not in need]
    seen=[]; [seen.append(r) for r in req if r.split(';')[0] not in [x.split(';')[0] for x in seen]]
    if mod=='tests':
        seen=[r for r in seen if not r.startswith('com.cyderex')]+['com.cyderex.commons.base;resolution:=optional']+[ids[x]+';resolution:=optional' for x in sorted(ids)]
        imps=set(imps)|{'com.sun.net.httpserver'}
    mf=head+'Require-Bundle: '+',\n '.join(seen)+'\n'
    own=set(pkgs)
    imps=sorted(i for i in imps if i not in own)
    if imps: mf+='Import-Package: '+',\n '.join(i+(';resolution:=optional' if i.startswith(OPTIONAL) or mod=='tests' else '') for i in imps)+'\n'
    # the Groovy compiler in commons loads Groovy's own classes (AST transformations) through the bundle's loader
    if mod=='commons': mf+='DynamicImport-Package: groovy.*,org.codehaus.groovy.*\n'
    if pkgs and mod!='tests': mf+='Export-Package: '+',\n '.join(sorted(pkgs))+'\n'
    open(p,'w').write(mf)
if __name__=='__main__':
    for m in sys.argv[1:]: gen(m, ['com.cyderex.lib.apache.ws.commons.schema;visibility:=reexport'] if m=='commons' else (['com.cyderex.generator.helpers','com.cyderex.generator.webapp','com.cyderex.generator.mobile'] if m in ('007_core','008_ui','014_styles','016_ui') else ()))
