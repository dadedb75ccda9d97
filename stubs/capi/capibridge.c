/* Stand-in for the Windows CryptoAPI bridge library: CAPIBridge's natives over folders of PEM files
 * (see README). A store handle is its slot + 1; a certificate context (handle << 16) | (index + 1). */
#include <jni.h>
#include <dirent.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/pem.h>
#include <openssl/rsa.h>

#define JNI(name) JNICALL Java_com_sun_messaging_smime_security_capi_CAPIBridge_##name
#define MAX_STORES 64

static char s_dirs[MAX_STORES][PATH_MAX];	/* "" for a free slot */
static struct dirent **s_files[MAX_STORES];
static int s_counts[MAX_STORES];

static int isPem( const struct dirent *entry )
{
	size_t len = strlen( entry->d_name );
	return len > 4 && strcmp( entry->d_name + len - 4, ".pem" ) == 0;
}

static int isOpen( jint store )
{
	return store > 0 && store <= MAX_STORES && s_dirs[store - 1][0];
}

/* Writes the folder of a system store to dir; 0 where capi.store is not set. */
static int storeDir( JNIEnv *env, const char *store, char *dir )
{
	jclass cls = (*env)->FindClass( env, "java/lang/System" );
	jmethodID mid = (*env)->GetStaticMethodID( env, cls, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;" );
	jstring jRoot = (*env)->CallStaticObjectMethod( env, cls, mid, (*env)->NewStringUTF( env, "capi.store" ) );
	if( jRoot == NULL )
		return 0;
	const char *root = (*env)->GetStringUTFChars( env, jRoot, NULL );
	snprintf( dir, PATH_MAX, "%s/%s", root, store );
	(*env)->ReleaseStringUTFChars( env, jRoot, root );
	return 1;
}

/* Opens the file of a certificate context and writes its alias, or returns NULL. */
static FILE *openCert( jint ctx, char *alias )
{
	int h = ctx >> 16, i = ( ctx & 0xffff ) - 1;
	char path[PATH_MAX + 256];
	if( !isOpen( h ) || i < 0 || i >= s_counts[h - 1] )
		return NULL;
	const char *name = s_files[h - 1][i]->d_name;
	snprintf( path, sizeof path, "%s/%s", s_dirs[h - 1], name );
	snprintf( alias, strlen( name ) - 3, "%s", name );
	return fopen( path, "r" );
}

/* The private key in a file, which it closes; NULL where it holds none. */
static EVP_PKEY *readKey( FILE *file )
{
	if( file == NULL )
		return NULL;
	EVP_PKEY *key = PEM_read_PrivateKey( file, NULL, NULL, NULL );
	fclose( file );
	return key;
}

JNIEXPORT jint JNI(CertOpenSystemStore)( JNIEnv *env, jclass cls, jint prov, jstring jStore )
{
	for( int h = 0; h < MAX_STORES; h++ )
		if( !s_dirs[h][0] )
		{
			const char *store = (*env)->GetStringUTFChars( env, jStore, NULL );
			int ok = storeDir( env, store, s_dirs[h] );
			(*env)->ReleaseStringUTFChars( env, jStore, store );
			if( ok && ( s_counts[h] = scandir( s_dirs[h], &s_files[h], isPem, alphasort ) ) >= 0 )
				return h + 1;
			s_dirs[h][0] = 0;
			return 0;
		}
	return 0;
}

JNIEXPORT jint JNI(CertEnumCertificatesInStore)( JNIEnv *env, jclass cls, jint store, jint prev )
{
	int next = prev & 0xffff;
	return isOpen( store ) && next < s_counts[store - 1] ? ( store << 16 ) | ( next + 1 ) : 0;
}

JNIEXPORT jbyteArray JNI(CertGetCert)( JNIEnv *env, jclass cls, jint ctx )
{
	char alias[256];
	FILE *file = openCert( ctx, alias );
	X509 *cert = file != NULL ? PEM_read_X509( file, NULL, NULL, NULL ) : NULL;
	unsigned char *der = NULL;
	int len = cert != NULL ? i2d_X509( cert, &der ) : -1;
	jbyteArray bytes = len > 0 ? (*env)->NewByteArray( env, len ) : NULL;
	if( bytes != NULL )
		(*env)->SetByteArrayRegion( env, bytes, 0, len, (jbyte *)der );
	OPENSSL_free( der );
	X509_free( cert );
	if( file != NULL )
		fclose( file );
	return bytes;
}

JNIEXPORT jstring JNI(CertGetCertAlias)( JNIEnv *env, jclass cls, jint ctx )
{
	char alias[256];
	EVP_PKEY *key = readKey( openCert( ctx, alias ) );
	jstring jAlias = key != NULL ? (*env)->NewStringUTF( env, alias ) : NULL;
	EVP_PKEY_free( key );
	return jAlias;
}

JNIEXPORT jboolean JNI(CertCloseStore)( JNIEnv *env, jclass cls, jint store, jint flags )
{
	if( !isOpen( store ) )
		return JNI_FALSE;
	for( int i = 0; i < s_counts[store - 1]; i++ )
		free( s_files[store - 1][i] );
	free( s_files[store - 1] );
	s_dirs[store - 1][0] = 0;
	return JNI_TRUE;
}

/* Signs a digest or decrypts data with the key of the alias in the MY store; throws CardException on failure. */
static jbyteArray useKey( JNIEnv *env, jstring jAlias, jstring jAlg, jbyteArray jData, int sign )
{
	char dir[PATH_MAX], path[PATH_MAX + 256];
	EVP_PKEY *key = NULL;
	if( jAlias != NULL && storeDir( env, "MY", dir ) )
	{
		const char *alias = (*env)->GetStringUTFChars( env, jAlias, NULL );
		snprintf( path, sizeof path, "%s/%s.pem", dir, alias );
		(*env)->ReleaseStringUTFChars( env, jAlias, alias );
		key = readKey( fopen( path, "r" ) );
	}
	const char *alg = (*env)->GetStringUTFChars( env, jAlg, NULL );
	const EVP_MD *md = strcmp( alg, "SHA1" ) == 0 ? EVP_sha1() : EVP_md5();
	(*env)->ReleaseStringUTFChars( env, jAlg, alg );
	jsize len = (*env)->GetArrayLength( env, jData );
	jbyte *data = (*env)->GetByteArrayElements( env, jData, NULL );
	EVP_PKEY_CTX *ctx = key != NULL ? EVP_PKEY_CTX_new( key, NULL ) : NULL;
	unsigned char out[1024];
	size_t outLen = sizeof out;
	int ok = ctx != NULL && ( sign ? EVP_PKEY_sign_init( ctx ) : EVP_PKEY_decrypt_init( ctx ) ) > 0
		&& EVP_PKEY_CTX_set_rsa_padding( ctx, RSA_PKCS1_PADDING ) > 0
		&& ( sign ? EVP_PKEY_CTX_set_signature_md( ctx, md ) > 0
				&& EVP_PKEY_sign( ctx, out, &outLen, (unsigned char *)data, len ) > 0
			: EVP_PKEY_decrypt( ctx, out, &outLen, (unsigned char *)data, len ) > 0 );
	const char *error = key == NULL ? "No key for the alias" : "RSA failed";
	(*env)->ReleaseByteArrayElements( env, jData, data, JNI_ABORT );
	EVP_PKEY_CTX_free( ctx );
	EVP_PKEY_free( key );
	if( !ok )
	{
		(*env)->ThrowNew( env, (*env)->FindClass( env, "com/sun/messaging/smime/security/cardapi/CardException" ), error );
		return NULL;
	}
	jbyteArray bytes = (*env)->NewByteArray( env, outLen );
	(*env)->SetByteArrayRegion( env, bytes, 0, outLen, (jbyte *)out );
	return bytes;
}

JNIEXPORT jbyteArray JNI(signDigest)( JNIEnv *env, jclass cls, jstring jAlias, jstring jAlg, jbyteArray jHash )
{
	return useKey( env, jAlias, jAlg, jHash, 1 );
}

JNIEXPORT jbyteArray JNI(decrypt)( JNIEnv *env, jclass cls, jstring jAlias, jstring jAlg, jbyteArray jData )
{
	return useKey( env, jAlias, jAlg, jData, 0 );
}
