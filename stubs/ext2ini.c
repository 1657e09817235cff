/*
 * ext2ini - plain C stand-in for the VPN client's profile file converter program, which the import
 * wizard (ncpmon/CfgImportWizard) runs as "<files dir>/ext2ini <in> <out> [-key=<key>]" for every
 * import file that does not end in "ini" (.wgx files are the key-protected kind).
 *
 * It stands for the converter of foreign profile formats, of which it knows one: a file that already
 * is the phonebook's INI form ("[name]" section lines and "field=value" lines; blank lines and
 * comment lines starting with ';' or '#' are dropped). Such a file is written to <out> in that form
 * (section names, field names and the blanks around values trimmed) and it exits 0.
 * A key-protected file is marked by a comment line "; key=<key>": with -key given and a different
 * key it writes nothing and exits 0, as a failed decryption does (the wizard then shows its
 * "cannot decrypt" error); without such a line the key is not checked.
 * Exit codes: 0 converted (or wrong key), 1 wrong arguments or unreadable input, 2 input is not in
 * the INI form, 3 output cannot be written.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

static char *trim(char *s)
{
    char *e;
    while (*s == ' ' || *s == '\t') s++;
    e = s + strlen(s);
    while (e > s && (e[-1] == ' ' || e[-1] == '\t' || e[-1] == '\r' || e[-1] == '\n')) *--e = 0;
    return s;
}

int main(int argc, char **argv)
{
    const char *key = NULL;
    char *out = NULL, *fileKey = NULL, line[65536];
    size_t len = 0, cap = 0;
    int sections = 0;
    FILE *in, *f;

    if (argc < 3 || argc > 4) {
        fprintf(stderr, "usage: ext2ini <in> <out> [-key=<key>]\n");
        return 1;
    }
    if (argc == 4) {
        if (strncmp(argv[3], "-key=", 5) != 0) {
            fprintf(stderr, "ext2ini: unknown option %s\n", argv[3]);
            return 1;
        }
        key = argv[3] + 5;
    }
    in = fopen(argv[1], "r");
    if (!in) {
        perror(argv[1]);
        return 1;
    }
    while (fgets(line, sizeof(line), in)) {
        char *t = trim(line), *eq;
        size_t need;
        if (*t == 0) continue;
        if (*t == ';' || *t == '#') {
            char *c = trim(t + 1);
            if (strncasecmp(c, "key", 3) == 0 && *trim(c + 3) == '=') {
                free(fileKey);
                fileKey = strdup(trim(strchr(c, '=') + 1));
            }
            continue;
        }
        need = strlen(t) + 4;
        if (len + need >= cap) {
            cap = (cap + need) * 2;
            out = realloc(out, cap);
        }
        if (*t == '[' && t[strlen(t) - 1] == ']' && strlen(t) > 2) {
            t[strlen(t) - 1] = 0;
            len += sprintf(out + len, "[%s]\n", trim(t + 1));
            sections++;
        } else if ((eq = strchr(t, '=')) != NULL && sections > 0 && eq > t) {
            *eq = 0;
            len += sprintf(out + len, "%s=%s\n", trim(t), eq[1] == ' ' || eq[1] == '\t' ? trim(eq + 1) : eq + 1);
        } else {
            fprintf(stderr, "ext2ini: %s is not a profile file in INI form\n", argv[1]);
            fclose(in);
            return 2;
        }
    }
    fclose(in);
    if (sections == 0) {
        fprintf(stderr, "ext2ini: %s holds no profile\n", argv[1]);
        return 2;
    }
    if (key && fileKey && strcmp(key, fileKey) != 0) {
        fprintf(stderr, "ext2ini: wrong key for %s\n", argv[1]);
        return 0;
    }
    f = fopen(argv[2], "w");
    if (!f || fwrite(out, 1, len, f) != len || fclose(f) != 0) {
        perror(argv[2]);
        return 3;
    }
    return 0;
}
