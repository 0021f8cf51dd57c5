"""Makes AAR resource folders linkable by aapt v1 (API 29 framework): see Build facts in the README."""
import os, re, shutil, sys

def patch(res):
    files = []
    for folder in os.listdir(res):
        m = re.search(r'-v(\d+)', folder)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, folder))
            continue
        files += [(folder, os.path.join(res, folder, f)) for f in os.listdir(os.path.join(res, folder)) if f.endswith('.xml')]
    texts = {p: open(p, encoding='utf-8').read() for _, p in files}
    fractions = set()
    for s in texts.values():
        fractions.update(re.findall(r'<dimen name="([^"]*)">\d+%</dimen>', s))
    for folder, p in files:
        s = o = texts[p]
        s = re.sub(r'<id name=("[^"]*")\s*/>', r'<item type="id" name=\1/>', s)
        s = re.sub(r'<attr name="android:lStar"\s*/>', '', s)
        s = re.sub(r'<dimen name="([^"]*)">(\d+)%</dimen>', r'<item name="\1" type="fraction">\2%</item>', s)
        for f in fractions:
            s = s.replace('@dimen/' + f + '<', '@fraction/' + f + '<').replace('@dimen/' + f + '"', '@fraction/' + f + '"')
        if folder.startswith('values'):
            s = re.sub(r'<declare-styleable.*?</declare-styleable>',
                       lambda m: re.sub(r'<attr\b[^>]*name="android:[^"]*"[^>]*>',
                                        lambda a: re.sub(r'\s+format="[^"]*"', '', a.group(0)), m.group(0)), s, flags=re.S)
        if folder.startswith('layout'):
            s = s.replace('"@id/', '"@+id/')
        if s != o:
            open(p, 'w', encoding='utf-8').write(s)

for r in sys.argv[1:]:
    if os.path.isdir(r):
        patch(r)
