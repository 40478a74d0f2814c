#!/usr/bin/env python3
"""Takes the Android libraries copied by this module's pom apart, as a Gradle Android build would.

- classes.jar (and libs/*.jar) of every library go into target/android-libs.jar (the app's libraries)
  and target/android-test-libs.jar (those only the tests use); META-INF/services files are joined.
- One Debian aapt run over the app's res and the libraries' res writes the library R classes into
  target/gen and the resource table into target/resources.ap_ (Robolectric reads it).
  Debian's aapt needs two changes to the libraries' values: <id name="x"/> becomes
  <item type="id" name="x"/>, and <attr name="android:lStar"/> is dropped.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(HERE)
TARGET = os.path.join(HERE, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def merge(names, source, output):
    seen, services = set(), {}
    with zipfile.ZipFile(output, 'w', zipfile.ZIP_DEFLATED) as out:
        for name in names:
            path = os.path.join(source, name)
            jars = []
            if name.endswith('.aar'):
                with zipfile.ZipFile(path) as aar:
                    jars = [aar.read(n) for n in aar.namelist() if n == 'classes.jar' or re.match(r'libs/[^/]+\.jar$', n)]
            else:
                with open(path, 'rb') as handle:
                    jars = [handle.read()]
            for data in jars:
                tmp = os.path.join(TARGET, 'tmp.jar')
                with open(tmp, 'wb') as handle:
                    handle.write(data)
                with zipfile.ZipFile(tmp) as jar:
                    for entry in jar.namelist():
                        if entry.endswith('/'):
                            continue
                        if entry.startswith('META-INF/services/'):
                            services.setdefault(entry, []).append(jar.read(entry).decode())
                        elif entry not in seen and (not entry.startswith('META-INF/') or entry.endswith('.kotlin_module')):
                            seen.add(entry)
                            out.writestr(entry, jar.read(entry))
                os.remove(tmp)
        for entry, parts in services.items():
            out.writestr(entry, '\n'.join(p.strip() for p in parts) + '\n')


def resources(names, source):
    dirs, packages = [], []
    for name in names:
        if not name.endswith('.aar'):
            continue
        with zipfile.ZipFile(os.path.join(source, name)) as aar:
            manifest = aar.read('AndroidManifest.xml').decode()
            res = [n for n in aar.namelist() if n.startswith('res/') and not n.endswith('/')]
            if not res:
                continue
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            base = os.path.join(TARGET, 'res', name[:-4])
            for entry in res:
                data = aar.read(entry)
                if entry.startswith('res/values') and entry.endswith('.xml'):
                    text = data.decode()
                    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
                    data = text.encode()
                path = os.path.join(base, entry)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, 'wb') as handle:
                    handle.write(data)
            dirs.append(os.path.join(base, 'res'))
    return dirs, packages


def main():
    main_dir = os.path.join(TARGET, 'libs', 'main')
    all_dir = os.path.join(TARGET, 'libs', 'all')
    main_names = sorted(os.listdir(main_dir))
    test_names = sorted(n for n in os.listdir(all_dir) if n not in main_names)
    merge(main_names, main_dir, os.path.join(TARGET, 'android-libs.jar'))
    merge(test_names, all_dir, os.path.join(TARGET, 'android-test-libs.jar'))
    shutil.rmtree(os.path.join(TARGET, 'res'), ignore_errors=True)
    shutil.rmtree(os.path.join(TARGET, 'gen'), ignore_errors=True)
    dirs, packages = resources(main_names, main_dir)
    gen = os.path.join(TARGET, 'gen')
    os.makedirs(gen)
    command = ['aapt', 'package', '-f', '-m', '-J', gen,
               '-M', os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'),
               '-S', os.path.join(ROOT, 'src', 'main', 'res')]
    for folder in dirs:
        command += ['-S', folder]
    command += ['--auto-add-overlay', '--extra-packages', ':'.join(packages),
                '-I', FRAMEWORK, '-F', os.path.join(TARGET, 'resources.ap_')]
    subprocess.run(command, check=True)
    # The app's own R.java is committed with its numbers; src/main/res/values/public.xml pins them.
    os.remove(os.path.join(gen, 'ru', 'jalrevia', 'warehouse', 'R.java'))
    return 0


if __name__ == '__main__':
    sys.exit(main())
