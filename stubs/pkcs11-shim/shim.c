/*
 * Stand-in for a Certum card's PKCS#11 driver (e.g. libcrypto3PKCS.so, libcryptoCertum3PKCS.so):
 * hands every call on to SoftHSM2 and reports the token model as "cryptoCertum 3", so that
 * DriverLoader.getCardType classifies the token as a Certum 3 card, and leaves SoftHSM2's spare slot
 * (a blank token waiting for softhsm2-util --init-token; an issued card is never blank) out of the
 * slots with a token present. Nothing else is changed.
 * When SOFTHSM2_CONF is unset, a softhsm2.conf beside this library names the token store.
 * Build: gcc -shared -fPIC -o libcrypto3PKCS.so shim.c -ldl
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <stdlib.h>
#include <string.h>

#ifndef SOFTHSM2_LIB
#define SOFTHSM2_LIB "/usr/lib/softhsm/libsofthsm2.so"
#endif

typedef unsigned long CK_RV;
typedef unsigned long CK_ULONG;
/* CK_FUNCTION_LIST: a version, then the 68 functions of PKCS#11 v2.x in their order */
typedef struct { unsigned char major, minor; void *fn[68]; } FUNCTION_LIST;
enum { GET_FUNCTION_LIST = 3, GET_SLOT_LIST = 4, GET_TOKEN_INFO = 6, INIT_PIN = 10, SET_PIN = 11, CLOSE_ALL_SESSIONS = 14 };
#define MODEL_OFFSET 64 /* CK_TOKEN_INFO: label[32], manufacturerID[32], model[16], serialNumber[16], flags */
#define FLAGS_OFFSET 96
#define CKF_TOKEN_INITIALIZED 0x400UL
#define CKR_BUFFER_TOO_SMALL 0x150UL

static FUNCTION_LIST shim, *softhsm;

static CK_RV load(void) {
  if (softhsm) return 0;
  if (!getenv("SOFTHSM2_CONF")) {
    Dl_info self;
    if (dladdr((void *) load, &self) && self.dli_fname) {
      char conf[4096];
      strncpy(conf, self.dli_fname, sizeof conf - 20);
      conf[sizeof conf - 20] = 0;
      char *slash = strrchr(conf, '/');
      strcpy(slash ? slash + 1 : conf, "softhsm2.conf");
      setenv("SOFTHSM2_CONF", conf, 0);
    }
  }
  void *lib = dlopen(SOFTHSM2_LIB, RTLD_NOW | RTLD_LOCAL);
  CK_RV (*get)(FUNCTION_LIST **) = lib ? (CK_RV (*)(FUNCTION_LIST **)) dlsym(lib, "C_GetFunctionList") : 0;
  FUNCTION_LIST *list;
  if (!get || get(&list)) return 5; /* CKR_GENERAL_ERROR */
  softhsm = list;
  return 0;
}

CK_RV C_GetTokenInfo(CK_ULONG slot, unsigned char *info) {
  CK_RV rv = load() ? 5 : ((CK_RV (*)(CK_ULONG, unsigned char *)) softhsm->fn[GET_TOKEN_INFO])(slot, info);
  if (!rv) {
    memset(info + MODEL_OFFSET, ' ', 16);
    memcpy(info + MODEL_OFFSET, "cryptoCertum 3", 14);
  }
  return rv;
}

CK_RV C_GetSlotList(unsigned char tokenPresent, CK_ULONG *slots, CK_ULONG *count) {
  CK_RV (*list)(unsigned char, CK_ULONG *, CK_ULONG *) = load() ? 0 : softhsm->fn[GET_SLOT_LIST];
  CK_RV (*info)(CK_ULONG, unsigned char *) = list ? softhsm->fn[GET_TOKEN_INFO] : 0;
  CK_ULONG all[256], n = 256, kept = 0;
  unsigned char token[512];
  CK_RV rv = list ? list(tokenPresent, all, &n) : 5;
  if (rv) return rv;
  for (CK_ULONG i = 0; i < n; i++) {
    if (tokenPresent && (info(all[i], token) || !(*(CK_ULONG *) (token + FLAGS_OFFSET) & CKF_TOKEN_INITIALIZED))) continue;
    if (slots && kept < *count) slots[kept] = all[i];
    kept++;
  }
  rv = slots && kept > *count ? CKR_BUFFER_TOO_SMALL : 0;
  *count = kept;
  return rv;
}

CK_RV C_GetFunctionList(FUNCTION_LIST **list) {
  if (load()) return 5;
  shim = *softhsm;
  shim.fn[GET_FUNCTION_LIST] = (void *) C_GetFunctionList;
  shim.fn[GET_SLOT_LIST] = (void *) C_GetSlotList;
  shim.fn[GET_TOKEN_INFO] = (void *) C_GetTokenInfo;
  *list = &shim;
  return 0;
}

/* Called by name (not through the function list) by the wrapper's stand-in */
CK_RV C_InitPIN(CK_ULONG session, void *pin, CK_ULONG len) {
  return load() ? 5 : ((CK_RV (*)(CK_ULONG, void *, CK_ULONG)) softhsm->fn[INIT_PIN])(session, pin, len);
}

CK_RV C_SetPIN(CK_ULONG session, void *oldPin, CK_ULONG oldLen, void *newPin, CK_ULONG newLen) {
  return load() ? 5 : ((CK_RV (*)(CK_ULONG, void *, CK_ULONG, void *, CK_ULONG)) softhsm->fn[SET_PIN])(session, oldPin, oldLen, newPin, newLen);
}

CK_RV C_CloseAllSessions(CK_ULONG slot) {
  return load() ? 5 : ((CK_RV (*)(CK_ULONG)) softhsm->fn[CLOSE_ALL_SESSIONS])(slot);
}
