#!/usr/bin/env python3
"""Android build steps Maven has no plugin for here (run by antrun in generate-sources).

1. Unpacks each AAR that maven-dependency-plugin copied to target/aar/{main,all} and puts its
   classes.jar and libs/*.jar on the class path (target/classes, or target/test-classes for
   test-only AARs).
2. Mends what Debian's aapt 1 can't read in the AARs' res/ (on the unpacked copies).
3. Runs aapt once: R.java for the app and every library package with resources, and the
   resources package that Robolectric reads.
4. Points Robolectric at the manifest and that package (com/android/tools/test_config.properties).
Usage: android_resources.py <project dir> <target dir>
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'ru.telsadex.pravorostamobile'

base, target = sys.argv[1], sys.argv[2]
unpacked = os.path.join(target, 'aar', 'unpacked')
main_aars = set(os.listdir(os.path.join(target, 'aar', 'main')))


def unpack(aar, dest):
    stamp = os.path.join(dest, '.stamp')
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar):
        return False
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    open(stamp, 'w').close()
    return True


def mend_res(res):
    """aapt 1 trips on three things in newer AARs: <id name=".."/>, API 30+ folders (their layouts it
    reads, and Glance names layouts only layout-v33 holds), android:lStar."""
    for d in os.listdir(res):
        if re.search(r'-v3[0-9]\b', d) and not d.startswith('layout-'):
            shutil.rmtree(os.path.join(res, d))
    for d, _, files in os.walk(res):
        for f in files:
            if not f.endswith('.xml'):
                continue
            p = os.path.join(d, f)
            text = open(p, encoding='utf-8').read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', new)
            if new != text:
                open(p, 'w', encoding='utf-8').write(new)


res_dirs, packages = [], []
for scope in ('all',):
    folder = os.path.join(target, 'aar', scope)
    for name in sorted(os.listdir(folder)):
        aar = os.path.join(folder, name)
        dest = os.path.join(unpacked, name[:-4])
        fresh = unpack(aar, dest)
        classes_dir = os.path.join(target, 'classes' if name in main_aars else 'test-classes')
        jars = [os.path.join(dest, 'classes.jar')]
        libs = os.path.join(dest, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
        if fresh or not os.path.exists(os.path.join(classes_dir, '.aar-' + name)):
            os.makedirs(classes_dir, exist_ok=True)
            for jar in filter(os.path.exists, jars):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes_dir)
            open(os.path.join(classes_dir, '.aar-' + name), 'w').close()
        if name not in main_aars:
            continue
        res = os.path.join(dest, 'res')
        rtxt = os.path.join(dest, 'R.txt')
        has_res = os.path.isdir(res) and os.listdir(res)
        if fresh and has_res:
            mend_res(res)
        if has_res or (os.path.exists(rtxt) and os.path.getsize(rtxt) > 0):
            manifest = open(os.path.join(dest, 'AndroidManifest.xml'), encoding='utf-8').read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        if has_res:
            res_dirs.append(res)

gen = os.path.join(target, 'generated-sources', 'r')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
apk = os.path.join(target, 'android', 'resources.ap_')
os.makedirs(os.path.dirname(apk), exist_ok=True)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', FRAMEWORK,
       '-J', gen, '-F', apk, '-S', os.path.join(base, 'src', 'main', 'res')]
for r in res_dirs:
    cmd += ['-S', r]
cmd += ['--extra-packages', ':'.join(sorted(set(packages) - {APP_PACKAGE}))]
subprocess.run(cmd, check=True)

config = os.path.join(target, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
os.makedirs(os.path.dirname(config), exist_ok=True)
with open(config, 'w') as f:
    f.write(f'android_merged_manifest={manifest}\nandroid_resource_apk={apk}\nandroid_custom_package={APP_PACKAGE}\n')
