/*
 * Keeps private keys in an encrypted embedded HSQLDB database, each key encrypted under its own
 * random phrase. The constructor first opens a helper database that holds the main database's AES
 * key in split form, creating and storing that key on first run. It then opens the main database
 * with that key and creates the schema if it is absent. save encrypts a private key, stores it in
 * EPKI keyed by the SHA-256 of the encoded public key, and records its phrase in INFO; load joins
 * the two tables on that hash and decrypts. All calls share one connection until close.
 */
package pl.pelritec.socrates.cryptoagent.keys.store;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.keys.KeyStorage;
import pl.pelritec.socrates.cryptoagent.keys.KeyUtils;
import pl.pelritec.socrates.cryptoagent.keys.PrivateKeyEncryptor;
import pl.pelritec.socrates.cryptoagent.keys.exception.CryptoException;
import pl.pelritec.socrates.cryptoagent.keys.exception.KeyNotFoundException;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.PasswordGenerator;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.annotation.AppDirectory;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.file.FileUtils;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.LicenseInfoProvider;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;

@Singleton
public class DatabaseKeyStore implements AutoCloseable, KeyStorage {
	
	/**
	 * CHECKPOINT writes committed changes to the database files; SHUTDOWN closes the database
	 * itself before its JDBC connection is closed.
	 */
	private static final String CHECKPOINT_COMMAND = "CHECKPOINT";
	private static final String SHUTDOWN_COMMAND = "SHUTDOWN";
	private static final String DEFAULT_DOMAIN = "system";
	/**
	 * Length of each key's random phrase; it matches the VARCHAR(40) PHRASE column.
	 */
	private static final int PHRASE_LENGTH = 40;
	private static final String TABLE_NAME = "EPKI";
	
	private final Logger log = LoggerFactory.getLogger(DatabaseKeyStore.class);
	
	private final Connection connection;
	private final PrivateKeyEncryptor encryptor;
	
	@Inject
	@SuppressWarnings("unused")
	public DatabaseKeyStore(
	  @AppDirectory File appDirectory,
	  LicenseInfoProvider licenseInfo,
	  Options options)
	  throws
	  SQLException,
	  CryptoException {
		encryptor = new PrivateKeyEncryptor();
		
		final File dataDirectory = FileUtils.createDirectory(new File(appDirectory, "data"));
		String domain = DEFAULT_DOMAIN;
		File dataFile = dataDirectory;
		// A license domain is used only when the default database is not forced and the domain is
		// present and non-empty. For domain "abc" the database lives at data/abc/abc and the
		// helper at data/abc/tmp; otherwise they are data/system and data/tmp.
		if (!options.useDefaultDatabase()
		  && licenseInfo.getDomain().isPresent()
		  && !licenseInfo.getDomain().get().isEmpty()) {
			domain = licenseInfo.getDomain().get();
			dataFile = FileUtils.createDirectory(new File(dataFile, domain));
		}
		final String dataStoreLocation = new File(dataFile, domain).getAbsolutePath();
		log.debug("Katalog magazynowania danych: {}", dataStoreLocation);
		
		final String tmpDataStoreLocation = new File(dataFile, "tmp").getAbsolutePath();
		log.debug("Pomocniczy katalog magazynowania danych: {}", tmpDataStoreLocation);
		
		final String jdbcUrlPrefix = "jdbc:hsqldb:";
		// Gives ";shutdown=true", which makes HSQLDB shut the database down when its last
		// connection closes.
		final StringBuilder shutdown = buildParameter("shutdown", "true");
		
		String cryptKey = null;
		String cryptType = "AES";
		Connection tmpConnection = null;
		// klucz szyfrowania głównej bazy przechowywany jest w pomocniczym repozytorium w postaci podzielonej
		try {
			tmpConnection = DriverManager.getConnection(jdbcUrlPrefix + tmpDataStoreLocation + shutdown, "SA", "");
			final Statement statement = tmpConnection.createStatement();
			// XYZ holds one row. Z and X are the first and second halves of the encoded AES key,
			// while Y is half of a shuffled copy that is never read back.
			statement.execute("CREATE TABLE IF NOT EXISTS XYZ (X VARCHAR(64), Y VARCHAR(64), Z VARCHAR(64));");
			statement.close();
			try (final PreparedStatement preparedStatement = tmpConnection.prepareStatement("SELECT X, Y, Z FROM XYZ;")) {
				final ResultSet query = preparedStatement.executeQuery();
				if (query.next()) {
					// Z holds the first half and X the second, so Z followed by X restores the
					// encoded key before KeyCodec.decode.
					final String cipher = query.getString(3) + query.getString(1);
					final String plainKeyStr = new String(KeyCodec.decode(cipher));
					cryptKey = plainKeyStr;
				} else {
					final Statement cryptKeyStatement = tmpConnection.createStatement();
					// HSQLDB's CRYPT_KEY function generates a new AES key as a string; this runs
					// only on first use, when XYZ is empty.
					final ResultSet cryptKeyResult = cryptKeyStatement.executeQuery("CALL CRYPT_KEY('AES', null);");
					if (cryptKeyResult.next()) {
						cryptKey = cryptKeyResult.getString(1);
					}
					cryptKeyStatement.close();
					try (final PreparedStatement keystoreUpdate = tmpConnection.prepareStatement("INSERT INTO XYZ(X, Y, Z) values(?, ?, ?);")) {
						final String cipherKey = new String(KeyCodec.encode(cryptKey));
						final String[] cryptKeySplit = split(cipherKey);
						final String shuffledCryptKey = shuffle(cipherKey);
						final String[] shuffledCryptKeySplit = split(shuffledCryptKey);
						keystoreUpdate.setString(1, cryptKeySplit[1]);
						keystoreUpdate.setString(2, shuffledCryptKeySplit[0]);
						keystoreUpdate.setString(3, cryptKeySplit[0]);
						keystoreUpdate.execute();
					}
				}
			}
		} catch (Exception e) {
			// Any failure in the helper step becomes a CryptoException that carries only this
			// message, without the cause.
			throw new CryptoException("Nieoczekiwany problem z pomocniczym repozytorium");
		} finally {
			// The helper database is shut down and closed whether or not the key was obtained,
			// before the main database is opened.
			closeConnection(tmpConnection);
		}
		final StringBuilder cryptKeyParameter = buildParameter("crypt_key", cryptKey);
		final StringBuilder cryptTypeParameter = buildParameter("crypt_type", cryptType);
		// crypt_key and crypt_type make HSQLDB encrypt the main database files with the recovered
		// AES key; the URL looks like
		// jdbc:hsqldb:<path>;crypt_key=...;crypt_type=AES;shutdown=true.
		connection = DriverManager.getConnection(jdbcUrlPrefix + dataStoreLocation + cryptKeyParameter + cryptTypeParameter + shutdown, "SA", "");
		try (final Statement statement = connection.createStatement()) {
			statement.execute("SET FILES LOB SCALE 8");
			// The schema is created only when EPKI is missing, so an existing database keeps its
			// rows.
			if (!tableExists(TABLE_NAME)) {
				createSchema(connection);
			}
		} catch (SQLException e) {
			// On a setup failure the main database is shut down and closed before the SQLException
			// is rethrown, and any close error is attached as suppressed.
			try {
				closeConnection(connection);
			} catch (SQLException e1) {
				e.addSuppressed(e1);
			}
			throw e;
		}
	}
	
	/**
	 * The first half gets floor(n/2) characters and the second the rest; a 32-character key splits
	 * 16/16, a 33-character one 16/17.
	 */
	private String[] split(String key) {
		final int middle = key.length() / 2;
		return new String[]{key.substring(0, middle), key.substring(middle)};
	}
	
	private String shuffle(String key) {
		// Arrays.asList gives a fixed-size list backed by the array, which shuffle permutes in
		// place. The result has the same characters and length in random order.
		final List<String> strings = Arrays.asList(key.split(""));
		Collections.shuffle(strings);
		return String.join("", strings);
	}
	
	/**
	 * Produces a ";name=value" URL suffix; a null value is appended as the text "null".
	 */
	private StringBuilder buildParameter(Object name, Object value) {
		final StringBuilder result = new StringBuilder();
		result.append(";").append(name).append("=").append(value);
		return result;
	}
	
	/**
	 * EPKI holds the encrypted key, the public-key hash under a unique index, the algorithm name
	 * and the bit size. INFO holds each key's phrase, tied to its EPKI row by a foreign key.
	 * Saving the same public key twice fails on the unique index.
	 */
	private void createSchema(Connection connection) throws SQLException {
		try (final Statement statement = connection.createStatement()) {
			statement.execute("CREATE TABLE " + TABLE_NAME + " (ID BIGINT PRIMARY KEY IDENTITY, EPKI BLOB(5K) NOT NULL, PUBLIC_KEY_HASH VARBINARY(256) NOT NULL, TYPE VARCHAR(3) NOT NULL, KEY_SIZE INTEGER NOT NULL);");
			statement.execute("CREATE UNIQUE INDEX EPKI_PUBLIC_KEY_UQ ON EPKI (PUBLIC_KEY_HASH);");
			statement.execute("CREATE TABLE IF NOT EXISTS INFO(ID BIGINT PRIMARY KEY IDENTITY, PHRASE VARCHAR(40) NOT NULL, EPKI_ID BIGINT NOT NULL, CONSTRAINT INFO_EPKI_ID_FK FOREIGN KEY (EPKI_ID) REFERENCES EPKI (ID));");
		}
	}
	
	private boolean tableExists(String name) throws SQLException {
		// The lookup uses schema PUBLIC and the upper-cased name, because HSQLDB stores unquoted
		// identifiers in upper case.
		try (final ResultSet tables = connection.getMetaData().getTables("PUBLIC", null, name.toUpperCase(), new String[]{"TABLE"})) {
			return tables.next();
		}
	}
	
	@Override
	public void save(KeyPair keyPair) throws CryptoException {
		Objects.requireNonNull(keyPair);
		try {
			// A fresh 40-character phrase per key means every stored key is encrypted under a
			// different phrase.
			final char[] password = new PasswordGenerator(PHRASE_LENGTH).generate();
			final byte[] secret = encryptor.encrypt(keyPair.getPrivate(), password);
			// Algorithm names other than RSA or an EC prefix throw IllegalArgumentException here,
			// before anything is written.
			final String keyType = keyTypeName(keyPair.getPublic());
			byte[] encodedPublic = keyPair.getPublic().getEncoded();
			
			// RSA uses the modulus bit length (e.g. 2048). EC uses the group order's bit length
			// minus one, e.g. 256 - 1 = 255 for a 256-bit curve. A key that implements neither
			// interface becomes a CryptoException.
			int bitSize;
			try {
				bitSize = ((RSAPublicKey)keyPair.getPublic()).getModulus().bitLength();
			} catch (ClassCastException e) {
				try {
					bitSize = ((ECPublicKey)keyPair.getPublic()).getParams().getOrder().bitLength() - 1;
				} catch (ClassCastException e1) {
					throw new CryptoException(e1);
				}
			}
			
			// RETURN_GENERATED_KEYS exposes the IDENTITY id of the new EPKI row, which the INFO
			// row must reference.
			try (final PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO EPKI(EPKI, PUBLIC_KEY_HASH, TYPE, KEY_SIZE) VALUES(?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
				preparedStatement.setBlob(1, new ByteArrayInputStream(secret));
				preparedStatement.setBytes(2, digest(encodedPublic));
				preparedStatement.setString(3, keyType);
				preparedStatement.setInt(4, bitSize);
				// The phrase is written only after exactly one EPKI row was inserted and its id
				// came back.
				if (preparedStatement.executeUpdate() == 1) {
					try (final ResultSet resultSet = preparedStatement.getGeneratedKeys()) {
						if (resultSet.next()) {
							final long id = resultSet.getLong("id");
							try (final PreparedStatement prePreparedStatement = connection.prepareStatement("INSERT INTO INFO(PHRASE, EPKI_ID) values(?,?)")) {
								prePreparedStatement.setString(1, new String(password));
								prePreparedStatement.setLong(2, id);
								prePreparedStatement.execute();
							}
						} else {
							throw new CryptoException("Nie można zapisać klucza.");
						}
					}
				}
			}
			// A checkpoint after each save writes the new rows to the database files.
			try (final Statement statement = connection.createStatement()) {
				statement.execute(CHECKPOINT_COMMAND);
			}
		} catch (GeneralSecurityException | SQLException | IOException e) {
			throw new CryptoException(e);
		}
	}
	
	private String keyTypeName(Key key) {
		Objects.requireNonNull(key);
		if (KeyUtils.isRSA(key)) {
			return KeyType.RSA.name();
		} else if (KeyUtils.isECCFamilly(key)) {
			return KeyType.EC.name();
		} else {
			throw new IllegalArgumentException("Rodzaj klucza nie jest wspierany: " + key.getClass().getName());
		}
	}
	
	@Override
	public PrivateKey load(PublicKey publicKey) throws CryptoException {
		Objects.requireNonNull(publicKey);
		// The lookup uses the SHA-256 of the encoded public key, so the key passed here must
		// encode the same as at save time; the join supplies the matching phrase.
		try (final PreparedStatement preparedStatement = connection.prepareStatement("SELECT EPKI, PHRASE, TYPE FROM EPKI JOIN INFO ON INFO.EPKI_ID = EPKI.ID WHERE PUBLIC_KEY_HASH=?")) {
			final byte[] encodedPublic = publicKey.getEncoded();
			preparedStatement.setBytes(1, digest(encodedPublic));
			final ResultSet resultSet = preparedStatement.executeQuery();
			if (resultSet.next()) {
				// Column 1 is the encrypted blob, column 3 the stored type name turned back into
				// KeyType, and column 2 the phrase.
				return encryptor.decrypt(resultSet.getBytes(1), KeyType.valueOf(resultSet.getString(3)), resultSet.getString(2).toCharArray());
			}
		} catch (GeneralSecurityException | IOException | SQLException e) {
			throw new CryptoException(e);
		}
		// Reached only when no row matches the hash.
		throw new KeyNotFoundException("Brak klucza dla klucza publicznego");
	}
	
	private byte[] digest(byte[] encodedKey) {
		try {
			// SHA-256 always yields 32 bytes, well within VARBINARY(256); every Java platform must
			// provide it, so its absence is treated as an illegal state.
			return MessageDigest.getInstance("SHA-256").digest(encodedKey);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
	
	@Override
	public void close() throws SQLException {
		closeConnection(connection);
	}
	
	private void closeConnection(Connection connection) throws SQLException {
		// A null connection is ignored. Otherwise the database is shut down and then the
		// connection closed; this is used for the helper database in the constructor and for the
		// main one in close.
		if (connection != null) {
			try (final Statement statement = connection.createStatement()) {
				statement.execute(SHUTDOWN_COMMAND);
			}
			connection.close();
		}
	}
}
