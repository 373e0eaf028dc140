/*
 * Native core of the emulator (library "spectrum"): a ZX Spectrum 48K or 128K built on libz80ex,
 * with snapshots and tapes handled by libspectrum. The ROMs come from Debian's opense-basic and
 * are built into the library.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <libspectrum.h>
#include <z80ex/z80ex.h>

__asm__(".section .rodata\n"
	".globl rom_se\n.hidden rom_se\nrom_se: .incbin \"/usr/share/spectrum-roms/opense.rom\"\n"
	".globl rom_stub\n.hidden rom_stub\nrom_stub: .incbin \"/usr/share/spectrum-roms/opense-stub.rom\"\n"
	".previous\n");
extern const unsigned char rom_se[0x4000], rom_stub[0x4000];

#define J(type, name, ...) JNIEXPORT type JNICALL \
	Java_uk_org_milero_spectrum_GcatSpectrumApp_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)

static Z80EX_CONTEXT *cpu;
static unsigned char rom[2][0x4000], ram[8][0x4000], *page[4];
static int mode, port7ffd, border, ula_out, keys[9], frames, t, line_done;
static unsigned char border_line[312], audio[312];
static unsigned int screen[320 * 240];

/* tape: the edge due after tape_wait T-states carries the flags pending */
static libspectrum_tape *tape;
static int playing, ear_in, pending;
static long tape_wait;

/* notification for the Java side: 1 overlay, 2 message box, 3 menu from the select block */
static int notification, message_delay, select_pos;
static char message[256];
static libspectrum_tape_block *select_block;

static int frame_tstates(void) { return mode ? 70908 : 69888; }

static void map(void)
{
	page[0] = rom[mode ? (port7ffd >> 4) & 1 : 0];
	page[1] = ram[5];
	page[2] = ram[2];
	page[3] = ram[mode ? port7ffd & 7 : 0];
}

/* fills the border colour and beeper level of each scanline up to the current T-state */
static void catch_up(int now)
{
	int line = now / (frame_tstates() / 312);
	if (line > 312) line = 312;
	for (; line_done < line; line_done++) {
		border_line[line_done] = border;
		audio[line_done] = 128 + (ula_out & 0x10 ? 64 : 0) + (ula_out & 0x08 ? 16 : 0);
	}
}

static Z80EX_BYTE mem_read(Z80EX_CONTEXT *c, Z80EX_WORD a, int m1, void *u) { return page[a >> 14][a & 0x3fff]; }

static void mem_write(Z80EX_CONTEXT *c, Z80EX_WORD a, Z80EX_BYTE v, void *u)
{
	if (a >= 0x4000) page[a >> 14][a & 0x3fff] = v;
}

static Z80EX_BYTE port_read(Z80EX_CONTEXT *c, Z80EX_WORD p, void *u)
{
	if (!(p & 1)) {
		int v = 0x1f;
		for (int r = 0; r < 8; r++)
			if (!(p & (0x100 << r))) v &= keys[r];
		return v | 0xa0 | (ear_in ? 0x40 : 0);
	}
	if ((p & 0xff) == 0x1f) return ~keys[8] & 0x1f;
	return 0xff;
}

static void port_write(Z80EX_CONTEXT *c, Z80EX_WORD p, Z80EX_BYTE v, void *u)
{
	if (!(p & 1)) {
		catch_up(t + z80ex_op_tstate(c));
		border = v & 7;
		ula_out = v;
	}
	if (mode && !(p & 0x8002) && !(port7ffd & 0x20)) {
		port7ffd = v;
		map();
	}
}

static Z80EX_BYTE int_read(Z80EX_CONTEXT *c, void *u) { return 0xff; }

static void load_roms(void)
{
	memcpy(rom[0], mode ? rom_stub : rom_se, 0x4000);
	memcpy(rom[1], rom_se, 0x4000);
}

static void reset_machine(void)
{
	z80ex_reset(cpu);
	port7ffd = 0;
	t = 0;
	map();
}

/* a new machine of the current mode: its ROMs, cleared memory, reset */
static void new_machine(void)
{
	load_roms();
	memset(ram, 0, sizeof ram);
	reset_machine();
}

J(jint, startup)
{
	if (!cpu) {
		libspectrum_init();
		cpu = z80ex_create(mem_read, NULL, mem_write, NULL, port_read, NULL, port_write, NULL, int_read, NULL);
	}
	if (tape) libspectrum_tape_free(tape);
	tape = libspectrum_tape_alloc();
	playing = notification = 0;
	select_block = NULL;
	for (int i = 0; i < 9; i++) keys[i] = 0xff;
	mode = 0;
	new_machine();
	return 0;
}

J(void, setHardwareMode, jint m)
{
	if (m == mode) return;
	mode = m;
	new_machine();
}

J(jint, getHardwareMode) { return mode; }

J(void, reset) { reset_machine(); }

J(void, setKeyRow, jint row, jint bits) { keys[row] = bits; }

/* ---- tape ---- */

/* at most max characters of src, plain ASCII for NewStringUTF */
static void copy_text(char *dst, const char *src, int max)
{
	int i = 0;
	for (; src && src[i] && i < max; i++) dst[i] = (src[i] & 0x80) ? '?' : src[i];
	dst[i] = 0;
}

/* acts on a message or select block that has become the current one */
static void check_block(void)
{
	libspectrum_tape_block *b = libspectrum_tape_current_block(tape);
	if (!b) return;
	switch (libspectrum_tape_block_type(b)) {
	case LIBSPECTRUM_TAPE_BLOCK_MESSAGE:
		copy_text(message, libspectrum_tape_block_text(b), 255);
		/* libspectrum gives the message's time in ms: 20 ms a frame */
		message_delay = libspectrum_tape_block_pause(b) / 20;
		notification = message_delay ? 1 : 2;
		break;
	case LIBSPECTRUM_TAPE_BLOCK_SELECT:
		playing = 0;
		select_block = b;
		libspectrum_tape_position(&select_pos, tape);
		notification = 3;
		break;
	default:
		break;
	}
}

static void start_tape(void)
{
	if (!libspectrum_tape_present(tape)) return;
	playing = 1;
	tape_wait = 0;
	pending = LIBSPECTRUM_TAPE_FLAGS_NO_EDGE;
	check_block();
}

/* runs the tape on by n T-states, changing the EAR input at each edge that falls due */
static void tape_advance(int n)
{
	tape_wait -= n;
	while (playing && tape_wait <= 0) {
		int flags = pending;
		if (flags & LIBSPECTRUM_TAPE_FLAGS_LEVEL_LOW) ear_in = 0;
		else if (flags & LIBSPECTRUM_TAPE_FLAGS_LEVEL_HIGH) ear_in = 1;
		else if (!(flags & LIBSPECTRUM_TAPE_FLAGS_NO_EDGE)) ear_in = !ear_in;
		if (flags & LIBSPECTRUM_TAPE_FLAGS_TAPE) {
			playing = 0;
			libspectrum_tape_nth_block(tape, 0);
			return;
		}
		if ((flags & LIBSPECTRUM_TAPE_FLAGS_STOP) || ((flags & LIBSPECTRUM_TAPE_FLAGS_STOP48) && !mode))
			playing = 0;
		if (flags & LIBSPECTRUM_TAPE_FLAGS_BLOCK) check_block();
		if (!playing) return;
		libspectrum_dword edge;
		if (libspectrum_tape_get_next_edge(&edge, &pending, tape)) {
			playing = 0;
			return;
		}
		tape_wait += edge;
	}
}

J(void, playTape) { if (!playing) start_tape(); }
J(void, stopTape) { playing = 0; }
J(jboolean, isTapePlaying) { return playing; }

/* the data becomes the tape, stopped at block 0; NULL if it is not a valid tape of that type */
static libspectrum_tape *attach(const unsigned char *data, size_t len, libspectrum_id_t type)
{
	libspectrum_tape *nt = libspectrum_tape_alloc();
	if (libspectrum_tape_read(nt, data, len, type, NULL)) {
		libspectrum_tape_free(nt);
		return NULL;
	}
	libspectrum_tape_free(tape);
	tape = nt;
	playing = 0;
	select_block = NULL;
	libspectrum_tape_nth_block(tape, 0);
	return tape;
}

J(void, attachTAPFile, jbyteArray dat)
{
	jsize len = (*env)->GetArrayLength(env, dat);
	jbyte *b = (*env)->GetByteArrayElements(env, dat, NULL);
	attach((unsigned char *)b, len, LIBSPECTRUM_ID_TAPE_TAP);
	(*env)->ReleaseByteArrayElements(env, dat, b, JNI_ABORT);
}

/* the length of a TZX block after its ID byte, read from the block's own fields at p */
static long tzx_body(int id, const unsigned char *p)
{
#define W(o) (p[o] | p[(o) + 1] << 8)
#define T(o) (W(o) | p[(o) + 2] << 16)
#define D(o) (T(o) | (long)p[(o) + 3] << 24)
	switch (id) {
	case 0x10: return 4 + W(2);
	case 0x11: return 0x12 + T(0x0f);
	case 0x12: return 4;
	case 0x20: case 0x23: case 0x24: return 2;
	case 0x13: return 1 + 2 * p[0];
	case 0x14: return 0x0a + T(7);
	case 0x15: return 8 + T(5);
	case 0x21: case 0x30: return 1 + p[0];
	case 0x22: case 0x25: case 0x27: return 0;
	case 0x26: return 2 + 2 * W(0);
	case 0x28: case 0x32: return 2 + W(0);
	case 0x31: return 2 + p[1];
	case 0x33: return 1 + 3 * p[0];
	case 0x35: return 0x14 + D(0x10);
	case 0x5a: return 9;
	default: return 4 + D(0);
	}
}

/*
 * libspectrum has no reader for CSW blocks (0x18), so they are left out of the tape; the result
 * names the first direct recording, CSW or generalised data block, which may not play properly.
 */
J(jint, attachTZXFile, jbyteArray dat)
{
	jsize len = (*env)->GetArrayLength(env, dat);
	unsigned char *in = calloc(len + 32, 1), *out = malloc(len + 1);
	(*env)->GetByteArrayRegion(env, dat, 0, len, (jbyte *)in);
	long p = len < 10 ? len : 10, n = p;
	int first = 0;
	memcpy(out, in, n);
	while (p < len) {
		int id = in[p];
		long l = 1 + tzx_body(id, in + p + 1);
		if (l > len - p) l = len - p;
		if (!first && (id == 0x15 || id == 0x18 || id == 0x19)) first = id;
		if (id != 0x18) {
			memcpy(out + n, in + p, l);
			n += l;
		}
		p += l;
	}
	libspectrum_tape *t = attach(out, n, LIBSPECTRUM_ID_TAPE_TZX);
	free(in);
	free(out);
	if (!t) return 0;
	return first == 0x15 ? 2 : first == 0x18 ? 3 : first == 0x19 ? 4 : 1;
}

static libspectrum_tape_block *nth_block(int n)
{
	libspectrum_tape_iterator it;
	libspectrum_tape_block *b = libspectrum_tape_iterator_init(&it, tape);
	for (int i = 0; b && i < n; i++) b = libspectrum_tape_iterator_next(&it);
	return b;
}

J(jint, getNumTapeBlocks)
{
	int n = 0;
	libspectrum_tape_iterator it;
	for (libspectrum_tape_block *b = libspectrum_tape_iterator_init(&it, tape); b; b = libspectrum_tape_iterator_next(&it)) n++;
	return n;
}

J(jint, getCurrentTapeBlock)
{
	int n = 0;
	libspectrum_tape_position(&n, tape);
	return n;
}

J(void, seekToTapeBlock, jint n)
{
	libspectrum_tape_nth_block(tape, n);
	if (playing) start_tape();
}

J(jstring, getTapeBlockInfo, jint n)
{
	char desc[128] = "", line[160];
	libspectrum_tape_block *b = nth_block(n);
	if (b) libspectrum_tape_block_description(desc, sizeof desc, b);
	strcpy(line, desc);
	if (b && libspectrum_tape_block_type(b) == LIBSPECTRUM_TAPE_BLOCK_ROM
			&& libspectrum_tape_block_data_length(b) == 19 && libspectrum_tape_block_data(b)[0] == 0) {
		char name[11];
		copy_text(name, (char *)libspectrum_tape_block_data(b) + 2, 10);
		snprintf(line, sizeof line, "%s: %s", desc, name);
	}
	return (*env)->NewStringUTF(env, line);
}

J(jint, getCurrentNotification)
{
	int n = notification;
	notification = 0;
	return n;
}

J(jstring, getCurrentMessageString) { return (*env)->NewStringUTF(env, message); }
J(jint, getCurrentMessageDelay) { return message_delay; }
J(jint, getCurrentMenuSize) { return select_block ? libspectrum_tape_block_count(select_block) : 0; }

J(jstring, getMenuItem, jint i)
{
	char item[256];
	copy_text(item, libspectrum_tape_block_texts(select_block, i), 255);
	return (*env)->NewStringUTF(env, item);
}

J(void, setMenuSelection, jint i)
{
	libspectrum_tape_nth_block(tape, select_pos + libspectrum_tape_block_offsets(select_block, i));
	start_tape();
}

/* ---- frames ---- */

static unsigned int colour(int c, int bright)
{
	int v = bright ? 0xff : 0xcd;
	return 0xff000000u | (c & 2 ? v << 16 : 0) | (c & 4 ? v << 8 : 0) | (c & 1 ? v : 0);
}

/* the 256x192 display at (32,24) inside the 320x240 frame, border lines around it */
static void draw_frame(void)
{
	const unsigned char *scr = ram[mode && (port7ffd & 8) ? 7 : 5];
	int first = mode ? 39 : 40, flash = (frames >> 4) & 1;
	for (int y = 0; y < 240; y++) {
		unsigned int *row = screen + y * 320, b = colour(border_line[first + y], 0);
		int dy = y - 24;
		for (int x = 0; x < 320; x++) row[x] = b;
		if (dy < 0 || dy >= 192) continue;
		for (int cx = 0; cx < 32; cx++) {
			int bits = scr[((dy & 0xc0) << 5) | ((dy & 7) << 8) | ((dy & 0x38) << 2) | cx];
			int attr = scr[0x1800 + (dy >> 3) * 32 + cx];
			if ((attr & 0x80) && flash) bits = ~bits;
			unsigned int ink = colour(attr & 7, attr & 0x40), paper = colour((attr >> 3) & 7, attr & 0x40);
			for (int i = 0; i < 8; i++) row[32 + cx * 8 + i] = (bits & (0x80 >> i)) ? ink : paper;
		}
	}
}

J(jint, execute)
{
	int total = frame_tstates(), interrupted = 0;
	line_done = 0;
	while (t < total) {
		int n = 0;
		/* the ULA holds INT for the first 32 T-states of the frame */
		if (!interrupted && t < 32 && (n = z80ex_int(cpu))) interrupted = 1;
		else n = z80ex_step(cpu);
		t += n;
		if (playing) tape_advance(n);
	}
	t -= total;
	catch_up(total);
	frames++;
	draw_frame();
	return 0;
}

J(void, getScreenPixels, jintArray px, jint scale)
{
	(*env)->SetIntArrayRegion(env, px, 0, 320 * 240, (const jint *)screen);
}

J(void, getAudioData, jbyteArray buf)
{
	(*env)->SetByteArrayRegion(env, buf, 0, 312, (const jbyte *)audio);
}

/* ---- snapshots ---- */

static const Z80_REG_T pair_regs[] = { regBC, regDE, regHL, regBC_, regDE_, regHL_, regIX, regIY, regSP, regPC };

/* reads a snapshot into the machine; the libspectrum machine it was for, or -1 if invalid */
static int load_snap(JNIEnv *env, jbyteArray dat, libspectrum_id_t type)
{
	libspectrum_snap *s = libspectrum_snap_alloc();
	jsize len = (*env)->GetArrayLength(env, dat);
	jbyte *b = (*env)->GetByteArrayElements(env, dat, NULL);
	int err = libspectrum_snap_read(s, (libspectrum_byte *)b, len, type, NULL);
	(*env)->ReleaseByteArrayElements(env, dat, b, JNI_ABORT);
	if (err) {
		libspectrum_snap_free(s);
		return -1;
	}
	int machine = libspectrum_snap_machine(s);
	mode = (libspectrum_machine_capabilities(machine) & LIBSPECTRUM_MACHINE_CAPABILITY_128_MEMORY) ? 1 : 0;
	load_roms();
	memset(ram, 0, sizeof ram);
	for (int i = 0; i < 8; i++)
		if (libspectrum_snap_pages(s, i)) memcpy(ram[i], libspectrum_snap_pages(s, i), 0x4000);
	libspectrum_word pairs[] = { libspectrum_snap_bc(s), libspectrum_snap_de(s), libspectrum_snap_hl(s),
		libspectrum_snap_bc_(s), libspectrum_snap_de_(s), libspectrum_snap_hl_(s), libspectrum_snap_ix(s),
		libspectrum_snap_iy(s), libspectrum_snap_sp(s), libspectrum_snap_pc(s) };
	z80ex_reset(cpu);
	for (int i = 0; i < 10; i++) z80ex_set_reg(cpu, pair_regs[i], pairs[i]);
	z80ex_set_reg(cpu, regAF, libspectrum_snap_a(s) << 8 | libspectrum_snap_f(s));
	z80ex_set_reg(cpu, regAF_, libspectrum_snap_a_(s) << 8 | libspectrum_snap_f_(s));
	z80ex_set_reg(cpu, regI, libspectrum_snap_i(s));
	z80ex_set_reg(cpu, regR, libspectrum_snap_r(s));
	z80ex_set_reg(cpu, regR7, libspectrum_snap_r(s) & 0x80);
	z80ex_set_reg(cpu, regIM, libspectrum_snap_im(s));
	z80ex_set_reg(cpu, regIFF1, libspectrum_snap_iff1(s));
	z80ex_set_reg(cpu, regIFF2, libspectrum_snap_iff2(s));
	border = ula_out = libspectrum_snap_out_ula(s) & 7;
	port7ffd = mode ? libspectrum_snap_out_128_memoryport(s) : 0;
	t = libspectrum_snap_tstates(s) % frame_tstates();
	map();
	libspectrum_snap_free(s);
	return machine;
}

J(jint, loadSNAFile, jbyteArray dat) { return load_snap(env, dat, LIBSPECTRUM_ID_SNAPSHOT_SNA) < 0 ? 1 : 0; }

J(jint, loadZ80File, jbyteArray dat)
{
	int machine = load_snap(env, dat, LIBSPECTRUM_ID_SNAPSHOT_Z80);
	if (machine < 0) return 1;
	if (machine != LIBSPECTRUM_MACHINE_48 && machine != LIBSPECTRUM_MACHINE_128) return 2;
	unsigned char h[36] = { 0 };
	jsize len = (*env)->GetArrayLength(env, dat);
	(*env)->GetByteArrayRegion(env, dat, 0, len < 36 ? len : 36, (jbyte *)h);
	if (h[6] || h[7]) return 0; /* version 1: 48K only */
	int v3 = h[30] > 23, hw = h[34];
	if (hw == 1 || hw == (v3 ? 5 : 4)) return 3;
	if (hw == 2) return 4;
	if (v3 && (hw == 3 || hw == 6)) return 5;
	return 0;
}

J(jint, saveZ80File, jbyteArray dat)
{
	libspectrum_snap *s = libspectrum_snap_alloc();
	libspectrum_snap_set_machine(s, mode ? LIBSPECTRUM_MACHINE_128 : LIBSPECTRUM_MACHINE_48);
	for (int i = 0; i < 8; i++) {
		libspectrum_byte *p = libspectrum_malloc(0x4000);
		memcpy(p, ram[i], 0x4000);
		libspectrum_snap_set_pages(s, i, p);
	}
	libspectrum_word af = z80ex_get_reg(cpu, regAF), af_ = z80ex_get_reg(cpu, regAF_);
	libspectrum_snap_set_a(s, af >> 8);
	libspectrum_snap_set_f(s, af & 0xff);
	libspectrum_snap_set_a_(s, af_ >> 8);
	libspectrum_snap_set_f_(s, af_ & 0xff);
	libspectrum_snap_set_bc(s, z80ex_get_reg(cpu, regBC));
	libspectrum_snap_set_de(s, z80ex_get_reg(cpu, regDE));
	libspectrum_snap_set_hl(s, z80ex_get_reg(cpu, regHL));
	libspectrum_snap_set_bc_(s, z80ex_get_reg(cpu, regBC_));
	libspectrum_snap_set_de_(s, z80ex_get_reg(cpu, regDE_));
	libspectrum_snap_set_hl_(s, z80ex_get_reg(cpu, regHL_));
	libspectrum_snap_set_ix(s, z80ex_get_reg(cpu, regIX));
	libspectrum_snap_set_iy(s, z80ex_get_reg(cpu, regIY));
	libspectrum_snap_set_sp(s, z80ex_get_reg(cpu, regSP));
	libspectrum_snap_set_pc(s, z80ex_get_reg(cpu, regPC));
	libspectrum_snap_set_i(s, z80ex_get_reg(cpu, regI));
	libspectrum_snap_set_r(s, (z80ex_get_reg(cpu, regR) & 0x7f) | (z80ex_get_reg(cpu, regR7) & 0x80));
	libspectrum_snap_set_im(s, z80ex_get_reg(cpu, regIM));
	libspectrum_snap_set_iff1(s, z80ex_get_reg(cpu, regIFF1));
	libspectrum_snap_set_iff2(s, z80ex_get_reg(cpu, regIFF2));
	libspectrum_snap_set_out_ula(s, border);
	libspectrum_snap_set_out_128_memoryport(s, port7ffd);
	libspectrum_snap_set_tstates(s, t);
	libspectrum_byte *buf = NULL;
	size_t len = 0;
	int flags, err = libspectrum_snap_write(&buf, &len, &flags, s, LIBSPECTRUM_ID_SNAPSHOT_Z80, NULL, 0);
	libspectrum_snap_free(s);
	if (err) return 0;
	if (len > (size_t)(*env)->GetArrayLength(env, dat)) len = (*env)->GetArrayLength(env, dat);
	(*env)->SetByteArrayRegion(env, dat, 0, len, (const jbyte *)buf);
	libspectrum_free(buf);
	return len;
}
