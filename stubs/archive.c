/*
 * Stand-in for the archive's native client libraries, retrieve and dbstore.
 * Built from this one source into libretrieve.so and libdbstore.so.
 *
 * The real libraries talk to the archive's servers; this one keeps shots in a
 * folder on local disk, whose root is the environment variable ARCHIVE_ROOT
 * (or the disk path given to retrieveOpenDirectWait), as
 * <root>/<diag>/<shot>/<subshot>/:
 *   shot    "channels data_type year month day hour min sec"
 *   ch<N>   "image frames x y bytes params" line, one "name\ttype\tvalue"
 *           line a parameter, then the channel's raw bytes
 *           (frames and x are 0 for a sample channel).
 * Only the functions that the Java side calls are here.
 */
#include <errno.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define VERSION "archive stand-in 1.0 (local disk)"
#define MAX_DESC 64
#define STR_LEN 64	/* the Java side reads parameter names and values into 64 bytes */

#define RANGE_UNSET 0
#define RANGE_SAMPLES 3
#define RANGE_FRAMES 4

#define ERR_DATA_TYPE -1
#define ERR_ROOT -2
#define ERR_NO_SHOT -3
#define ERR_DESC -4
#define ERR_CHANNEL -5
#define ERR_ITEM -6
#define ERR_RANGE -7
#define ERR_IMAGE -8
#define ERR_WRITE -9
#define ERR_NO_VOLT -122
#define ERR_NO_TIMING -132

typedef struct {
	char *name;
	char *value;
	int type;
} param_t;

typedef struct {
	char image[32];
	long long frames, x, y, bytes;
	int nparam;
	param_t *params;
	char *data;
} chan_t;

typedef struct {
	int used;
	char dir[4096];
	int data_type;
	short date[6];
	int nch;
	chan_t *ch;
	int range_type;
	long long range_b, range_e;
} shot_t;

static shot_t shots[MAX_DESC];

static const char *message(int code)
{
	switch (code) {
	case 0: return "Normal end";
	case ERR_DATA_TYPE: return "Data type is neither RAW nor ANA";
	case ERR_ROOT: return "ARCHIVE_ROOT is not set";
	case ERR_NO_SHOT: return "Shot is not in the archive";
	case ERR_DESC: return "Descriptor is not open, or none is free";
	case ERR_CHANNEL: return "No such channel";
	case ERR_ITEM: return "No such parameter, frame or option";
	case ERR_RANGE: return "Range is not supported";
	case ERR_IMAGE: return "Image type or frame size is not valid";
	case ERR_WRITE: return "Shot could not be written";
	case ERR_NO_VOLT: return "Channel cannot be converted to voltage";
	case ERR_NO_TIMING: return "Channel has no timing";
	default: return "Unknown error";
	}
}

/* bytes of one sample: the bits named in the image type (INT16, FLT64, ...) */
static long long bytes_per_sample(const char *image)
{
	const char *p = image;
	while (*p && (*p < '0' || *p > '9')) p++;
	return (atoi(p) + 7) / 8;
}

static int is_frame(chan_t *c) { return c->x > 0; }

static long long unit_bytes(chan_t *c)
{
	return bytes_per_sample(c->image) * (is_frame(c) ? c->x * c->y : 1);
}

static shot_t *get_shot(int d)
{
	if (d < 1 || d > MAX_DESC || !shots[d - 1].used) return NULL;
	return &shots[d - 1];
}

static chan_t *get_chan(int d, int ch)
{
	shot_t *s = get_shot(d);
	if (!s || ch < 1 || ch > s->nch) return NULL;
	return &s->ch[ch - 1];
}

static void free_chan(chan_t *c)
{
	for (int i = 0; i < c->nparam; i++) {
		free(c->params[i].name);
		free(c->params[i].value);
	}
	free(c->params);
	free(c->data);
	memset(c, 0, sizeof *c);
}

static void free_shot(shot_t *s)
{
	for (int i = 0; i < s->nch; i++) free_chan(&s->ch[i]);
	free(s->ch);
	memset(s, 0, sizeof *s);
}

/* takes a free descriptor for the shot's folder; negative when there is none */
static int new_shot(const char *root, const char *diag, int shot, int subshot)
{
	if (!root || !*root) return ERR_ROOT;
	for (int d = 1; d <= MAX_DESC; d++) {
		shot_t *s = &shots[d - 1];
		if (s->used) continue;
		s->used = 1;
		snprintf(s->dir, sizeof s->dir, "%s/%s/%d/%d", root, diag, shot, subshot);
		return d;
	}
	return ERR_DESC;
}

static const char *param(chan_t *c, const char *name)
{
	for (int i = 0; i < c->nparam; i++) {
		if (strcmp(c->params[i].name, name) == 0) return c->params[i].value;
	}
	return NULL;
}

static void set_params(chan_t *c, int n, char **keys, char **vals)
{
	c->nparam = n;
	c->params = calloc(n > 0 ? n : 1, sizeof *c->params);
	for (int i = 0; i < n; i++) {
		c->params[i].name = strdup(keys[i]);
		c->params[i].value = strdup(vals[i]);
	}
}

/* first (1-based) sample, or frame, and the count that the open's range leaves of a channel */
static long long window(shot_t *s, chan_t *c, long long *first)
{
	long long last = is_frame(c) ? c->frames : c->bytes / unit_bytes(c);
	*first = 1;
	if (s->range_type == (is_frame(c) ? RANGE_FRAMES : RANGE_SAMPLES)) {
		*first = s->range_b;
		if (s->range_e < last) last = s->range_e;
	}
	return last >= *first ? last - *first + 1 : 0;
}

static double sample(chan_t *c, long long idx)
{
	long long size = bytes_per_sample(c->image);
	const char *p = c->data + idx * size;
	signed char i8; short i16; int i32; long long i64; float f32; double f64;

	if (strncmp(c->image, "FLT", 3) == 0) {
		if (size == 4) { memcpy(&f32, p, 4); return f32; }
		memcpy(&f64, p, 8); return f64;
	}
	switch (size) {
	case 1: memcpy(&i8, p, 1); return i8;
	case 2: memcpy(&i16, p, 2); return i16;
	case 4: memcpy(&i32, p, 4); return i32;
	default: memcpy(&i64, p, 8); return (double)i64;
	}
}

static int mkdirs(char *dir)
{
	for (char *p = dir + 1; ; p++) {
		if (*p != '/' && *p) continue;
		char keep = *p;
		*p = '\0';
		int ret = mkdir(dir, 0777);
		*p = keep;
		if (ret != 0 && errno != EEXIST) return -1;
		if (!keep) return 0;
	}
}

static int write_shot(shot_t *s)
{
	char path[4200];
	FILE *f;
	int ok = mkdirs(s->dir) == 0;

	for (int i = 0; ok && i < s->nch; i++) {
		chan_t *c = &s->ch[i];
		snprintf(path, sizeof path, "%s/ch%d", s->dir, i + 1);
		if (!(f = fopen(path, "wb"))) return ERR_WRITE;
		fprintf(f, "%s %lld %lld %lld %lld %d\n", c->image, c->frames, c->x, c->y, c->bytes, c->nparam);
		for (int p = 0; p < c->nparam; p++) {
			fprintf(f, "%s\t%d\t%s\n", c->params[p].name, c->params[p].type, c->params[p].value);
		}
		ok = fwrite(c->data, 1, c->bytes, f) == (size_t)c->bytes;
		ok = fclose(f) == 0 && ok;
	}
	/* the shot file last: the shot is readable once it is there */
	snprintf(path, sizeof path, "%s/shot", s->dir);
	if (!ok || !(f = fopen(path, "w"))) return ERR_WRITE;
	fprintf(f, "%d %d %d %d %d %d %d %d\n", s->nch, s->data_type,
		s->date[0], s->date[1], s->date[2], s->date[3], s->date[4], s->date[5]);
	return fclose(f) == 0 ? 0 : ERR_WRITE;
}

static int read_chan(const char *path, chan_t *c)
{
	FILE *f = fopen(path, "rb");
	char *line = NULL, *tab, *rest;
	size_t cap = 0;
	int ok;

	if (!f) return 0;
	ok = fscanf(f, "%31s %lld %lld %lld %lld %d", c->image, &c->frames, &c->x, &c->y, &c->bytes, &c->nparam) == 6
		&& fgetc(f) == '\n' && c->nparam >= 0 && c->bytes >= 0;
	if (ok) c->params = calloc(c->nparam > 0 ? c->nparam : 1, sizeof *c->params);
	for (int i = 0; ok && i < c->nparam; i++) {
		ok = getline(&line, &cap, f) > 0 && (tab = strchr(line, '\t')) != NULL;
		if (!ok) break;
		line[strcspn(line, "\n")] = '\0';
		*tab = '\0';
		c->params[i].type = (int)strtol(tab + 1, &rest, 10);
		c->params[i].name = strdup(line);
		c->params[i].value = strdup(*rest == '\t' ? rest + 1 : "");
	}
	if (ok) {
		c->data = malloc(c->bytes > 0 ? c->bytes : 1);
		ok = fread(c->data, 1, c->bytes, f) == (size_t)c->bytes;
	}
	free(line);
	fclose(f);
	return ok;
}

static int read_shot(shot_t *s)
{
	char path[4200];
	FILE *f;
	int ok;

	snprintf(path, sizeof path, "%s/shot", s->dir);
	if (!(f = fopen(path, "r"))) return 0;
	ok = fscanf(f, "%d %d %hd %hd %hd %hd %hd %hd", &s->nch, &s->data_type,
		&s->date[0], &s->date[1], &s->date[2], &s->date[3], &s->date[4], &s->date[5]) == 8 && s->nch >= 0;
	fclose(f);
	if (!ok) s->nch = 0;
	s->ch = calloc(s->nch > 0 ? s->nch : 1, sizeof *s->ch);
	for (int i = 0; ok && i < s->nch; i++) {
		snprintf(path, sizeof path, "%s/ch%d", s->dir, i + 1);
		ok = read_chan(path, &s->ch[i]);
	}
	return ok;
}

static int open_shot(const char *root, const char *diag, int shot, int subshot, int range_type, const char *range)
{
	long long b = 1, e = 1;
	char extra;
	int d;

	if (range_type == RANGE_SAMPLES || range_type == RANGE_FRAMES) {
		if (!range || sscanf(range, "%lld-%lld%c", &b, &e, &extra) != 2 || b < 1 || e < b) return ERR_RANGE;
	} else if (range_type != RANGE_UNSET) {
		return ERR_RANGE;
	}
	if ((d = new_shot(root, diag, shot, subshot)) < 0) return d;
	shot_t *s = get_shot(d);
	s->range_type = range_type;
	s->range_b = b;
	s->range_e = e;
	if (!read_shot(s)) {
		free_shot(s);
		return ERR_NO_SHOT;
	}
	return d;
}

/* ---------------- retrieve ---------------- */

int retrieveOpenWaitWithRange(const char *diag, const char *server, int shot, short subshot, int wait_time, int range_type, const char *range)
{
	return open_shot(getenv("ARCHIVE_ROOT"), diag, shot, subshot, range_type, range);
}

int retrieveOpenDirectWait(const char *diag, const char *server, const char *disk_path, int shot, short subshot, int first_option, int wait_time)
{
	const char *root = (disk_path && *disk_path) ? disk_path : getenv("ARCHIVE_ROOT");
	return open_shot(root, diag, shot, subshot, RANGE_UNSET, NULL);
}

/* the archive is on local disk: there is no port to test */
void retrieve_SetTestPort(int port)
{
}

int retrieveClose(int rtr_d)
{
	shot_t *s = get_shot(rtr_d);
	if (!s) return ERR_DESC;
	free_shot(s);
	return 0;
}

const char *retrieveVersion(void) { return VERSION; }

const char *retrieveErrorMessage(int err_code) { return message(err_code); }

int retrieveShotInfo(int rtr_d, int *n_channel, short *year, short *month, short *day, short *hour, short *min, short *sec,
	char *management, char *comment, int comment_size, char *server_name)
{
	shot_t *s = get_shot(rtr_d);
	if (!s) return ERR_DESC;
	*n_channel = s->nch;
	*year = s->date[0]; *month = s->date[1]; *day = s->date[2];
	*hour = s->date[3]; *min = s->date[4]; *sec = s->date[5];
	management[0] = server_name[0] = '\0';
	if (comment_size > 0) comment[0] = '\0';
	return 0;
}

/*
 * Internal calls go to static functions: both libraries export the same names,
 * and a call to an exported one may bind to the other library's copy.
 */
static int ch_info(int rtr_d, int ch_id, long long *data_len, long long *comp_len, short *param_count, short *data_type,
	char *image_type, short *value_len, short *numf, char *management, char *comment, int comment_size)
{
	chan_t *c = get_chan(rtr_d, ch_id);
	long long first, count;
	if (!c) return ERR_CHANNEL;
	count = window(get_shot(rtr_d), c, &first);
	*data_len = *comp_len = count * unit_bytes(c);
	*param_count = (short)c->nparam;
	*data_type = (short)get_shot(rtr_d)->data_type;
	strcpy(image_type, c->image);
	*value_len = (short)(bytes_per_sample(c->image) * 8);
	*numf = (short)(is_frame(c) ? count : 0);
	management[0] = '\0';
	if (comment_size > 0) comment[0] = '\0';
	return 0;
}

int retrieveChInfo_ex(int rtr_d, int ch_id, long long *data_len, long long *comp_len, short *param_count, short *data_type,
	char *image_type, short *value_len, short *numf, char *management, char *comment, int comment_size)
{
	return ch_info(rtr_d, ch_id, data_len, comp_len, param_count, data_type,
		image_type, value_len, numf, management, comment, comment_size);
}

int retrieveChInfo2_ex(int rtr_d, const char *ch_name, long long *data_len, long long *comp_len, short *param_count, short *data_type,
	char *image_type, short *value_len, short *numf, char *management, char *comment, int comment_size, int *ch_id)
{
	shot_t *s = get_shot(rtr_d);
	if (!s) return ERR_DESC;
	for (int i = 0; i < s->nch; i++) {
		const char *name = param(&s->ch[i], "SignalName");
		if (!name || strcmp(name, ch_name) != 0) continue;
		*ch_id = i + 1;
		return ch_info(rtr_d, i + 1, data_len, comp_len, param_count, data_type,
			image_type, value_len, numf, management, comment, comment_size);
	}
	return ERR_CHANNEL;
}

int retrieveChParam(int rtr_d, int ch_id, int param_id, char *pname, char *pvalue, int *ptype)
{
	chan_t *c = get_chan(rtr_d, ch_id);
	if (!c) return ERR_CHANNEL;
	if (param_id < 0 || param_id >= c->nparam) return ERR_ITEM;
	snprintf(pname, STR_LEN, "%s", c->params[param_id].name);
	snprintf(pvalue, STR_LEN, "%s", c->params[param_id].value);
	*ptype = c->params[param_id].type;
	return 0;
}

int retrieveChData_ex(int rtr_d, int ch_id, char *pdata, long long table_size, long long *ret_size)
{
	chan_t *c = get_chan(rtr_d, ch_id);
	long long first, size;
	if (!c) return ERR_CHANNEL;
	size = window(get_shot(rtr_d), c, &first) * unit_bytes(c);
	if (size > table_size) size = table_size;
	memcpy(pdata, c->data + (first - 1) * unit_bytes(c), size);
	*ret_size = size;
	return 0;
}

static int has_volt(chan_t *c)
{
	return c && !is_frame(c) && param(c, "VoltageScale") && param(c, "VoltageOffset");
}

int retrieveChVsynthesizedNumber(int rtr_d, int ch_id)
{
	return has_volt(get_chan(rtr_d, ch_id));
}

/* raw * VoltageScale + VoltageOffset, as float (option 1) or double (option 2) */
int retrieveChV_ex(int rtr_d, int ch_id, char *pdata, long long table_size, long long *ret_size, int option)
{
	chan_t *c = get_chan(rtr_d, ch_id);
	long long first, count;
	double scale, offset;
	if (!c) return ERR_CHANNEL;
	if (!has_volt(c)) return ERR_NO_VOLT;
	if (option != 1 && option != 2) return ERR_ITEM;
	scale = strtod(param(c, "VoltageScale"), NULL);
	offset = strtod(param(c, "VoltageOffset"), NULL);
	count = window(get_shot(rtr_d), c, &first);
	if (count > table_size) count = table_size;
	for (long long i = 0; i < count; i++) {
		double volt = sample(c, first - 1 + i) * scale + offset;
		if (option == 1) ((float *)pdata)[i] = (float)volt;
		else ((double *)pdata)[i] = volt;
	}
	*ret_size = count;
	return 0;
}

/* the frame channel, when frame_no is one of the frames that the open's range leaves */
static chan_t *get_frame(int rtr_d, int ch_id, int frame_no)
{
	chan_t *c = get_chan(rtr_d, ch_id);
	long long first, count;
	if (!c || !is_frame(c)) return NULL;
	count = window(get_shot(rtr_d), c, &first);
	return (frame_no >= first && frame_no < first + count) ? c : NULL;
}

int retrieveFrameInfo_ex(int rtr_d, int ch_id, int frame_no, long long *data_len, char *image_type, int *num_x, int *num_y)
{
	chan_t *c = get_frame(rtr_d, ch_id, frame_no);
	if (!c) return ERR_ITEM;
	*data_len = unit_bytes(c);
	strcpy(image_type, c->image);
	*num_x = (int)c->x;
	*num_y = (int)c->y;
	return 0;
}

int retrieveFrameData_ex(int rtr_d, int ch_id, int frame_no, char *pdata, long long table_size, long long *ret_size)
{
	chan_t *c = get_frame(rtr_d, ch_id, frame_no);
	long long size;
	if (!c) return ERR_ITEM;
	size = unit_bytes(c) < table_size ? unit_bytes(c) : table_size;
	memcpy(pdata, c->data + (frame_no - 1) * unit_bytes(c), size);
	*ret_size = size;
	return 0;
}

/* first and last sample (frame) number that the open's range leaves */
static int numbers(int rtr_d, int ch_id, long long *start, long long *end)
{
	chan_t *c = get_chan(rtr_d, ch_id);
	if (!c) return ERR_CHANNEL;
	*end = window(get_shot(rtr_d), c, start) + *start - 1;
	return 0;
}

int retrieveGetRetrievePseudoNo(int rtr_d, int ch_id, long long *start, long long *end)
{
	return numbers(rtr_d, ch_id, start, end);
}

int retrieveGetRetrieveNo(int rtr_d, int ch_id, long long *start, long long *end)
{
	return numbers(rtr_d, ch_id, start, end);
}

/* timing from the parameters StartTiming (time of sample 1) and ClockCycle, in seconds */
int retrieveTimeInfo(int rtr_d, int ch_id, char *dts_source, char *dts_hostid, char *dts_module, char *trig_channel,
	char *clk_source, char *clk_hostid, char *clk_module, char *clk_channel, int *dts_user, char *clk_ext_int,
	long long *array_size, long long *samp_cycle, long long *trig_delay, long long *samp0_time, int option)
{
	chan_t *c = get_chan(rtr_d, ch_id);
	long long first;
	if (!c) return ERR_CHANNEL;
	if (!param(c, "StartTiming") || !param(c, "ClockCycle")) return ERR_NO_TIMING;
	*array_size = window(get_shot(rtr_d), c, &first);
	*samp_cycle = llround(strtod(param(c, "ClockCycle"), NULL) * 1e12);
	*samp0_time = llround(strtod(param(c, "StartTiming"), NULL) * 1e12) - *samp_cycle;
	*trig_delay = 0;
	return 0;
}

/* ---------------- dbstore ---------------- */

/* a pending shot, kept in memory until dbsClose writes it */
int dbsOpen(const char *mail_address, const char *diag_name, int shot, short subshot, short data_type)
{
	int d;
	if (data_type != 1 && data_type != 2) return ERR_DATA_TYPE;
	if ((d = new_shot(getenv("ARCHIVE_ROOT"), diag_name, shot, subshot)) > 0) shots[d - 1].data_type = data_type;
	return d;
}

int dbsClose(int dbs_d)
{
	shot_t *s = get_shot(dbs_d);
	time_t now = time(NULL);
	struct tm *t = localtime(&now);
	int ret;
	if (!s) return ERR_DESC;
	s->date[0] = t->tm_year + 1900; s->date[1] = t->tm_mon + 1; s->date[2] = t->tm_mday;
	s->date[3] = t->tm_hour; s->date[4] = t->tm_min; s->date[5] = t->tm_sec;
	ret = write_shot(s);
	free_shot(s);
	return ret;
}

int dbsAbort(int dbs_d)
{
	shot_t *s = get_shot(dbs_d);
	if (s) free_shot(s);
	return 0;
}

const char *dbsErrorMessage(int perrno) { return message(perrno); }

const char *dbsVersion(void) { return VERSION; }

/* a new, empty channel ch_no of the pending shot */
static chan_t *new_chan(int dbs_d, int ch_no, const char *image)
{
	shot_t *s = get_shot(dbs_d);
	if (!s || ch_no < 1 || bytes_per_sample(image) < 1) return NULL;
	if (ch_no > s->nch) {
		s->ch = realloc(s->ch, ch_no * sizeof *s->ch);
		memset(s->ch + s->nch, 0, (ch_no - s->nch) * sizeof *s->ch);
		s->nch = ch_no;
	}
	free_chan(&s->ch[ch_no - 1]);
	snprintf(s->ch[ch_no - 1].image, sizeof s->ch[ch_no - 1].image, "%s", image);
	return &s->ch[ch_no - 1];
}

int dbsWrite3_ex(int p_dbsD, int chNo, int paramNum, char **paramKeyArray, char **paramValArray, char **paramTypeArray,
	long long dataLength, const char *dataLinear, const char *dataType)
{
	chan_t *c;
	if (!get_shot(p_dbsD)) return ERR_DESC;
	if (!(c = new_chan(p_dbsD, chNo, dataType))) return ERR_IMAGE;
	set_params(c, paramNum, paramKeyArray, paramValArray);
	for (int i = 0; i < paramNum; i++) c->params[i].type = atoi(paramTypeArray[i]);
	c->bytes = dataLength;
	c->data = malloc(dataLength > 0 ? dataLength : 1);
	memcpy(c->data, dataLinear, dataLength);
	return 0;
}

int dbsOpenFrame(int p_dbsD, int chNo, int xSize, int ySize, const char *dataType)
{
	chan_t *c;
	if (!get_shot(p_dbsD)) return ERR_DESC;
	if (xSize < 1 || ySize < 1 || !(c = new_chan(p_dbsD, chNo, dataType))) return ERR_IMAGE;
	c->x = xSize;
	c->y = ySize;
	return 0;
}

int dbsWriteFrame_ex(int p_dbsD, int chNo, int frameNum, long long dataLength, const char *data)
{
	chan_t *c = get_chan(p_dbsD, chNo);
	if (!c || !is_frame(c)) return ERR_CHANNEL;
	if (dataLength != unit_bytes(c)) return ERR_IMAGE;
	c->data = realloc(c->data, c->bytes + dataLength);
	memcpy(c->data + c->bytes, data, dataLength);
	c->bytes += dataLength;
	c->frames++;
	return 0;
}

int dbsCloseFrame4(int p_dbsD, int chNo, int paramNum, char **paramKeyArray, char **paramValArray, int *paramTypeArray)
{
	chan_t *c = get_chan(p_dbsD, chNo);
	if (!c || !is_frame(c)) return ERR_CHANNEL;
	set_params(c, paramNum, paramKeyArray, paramValArray);
	for (int i = 0; i < paramNum; i++) c->params[i].type = paramTypeArray[i];
	return 0;
}
