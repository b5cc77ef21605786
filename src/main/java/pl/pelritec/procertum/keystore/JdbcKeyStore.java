/*
 * Exposes a database table as a certificate-only Java KeyStore, where each row holds an alias, the
 * Base64 text of a certificate's DER encoding and the hex SHA-1 of that encoding. Configuration
 * comes either from the Properties constructor or from the stream given to engineLoad. engineLoad
 * must run first, because it opens the shared connection that every query method uses. Read
 * methods catch failures, log them and return an empty, false, null or -1 result instead of
 * throwing. Key entries, chains, dates and storing are not supported: those methods do nothing or
 * return null or false.
 */
package pl.pelritec.procertum.keystore;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.Base64Codec;
import pl.pelritec.procertum.util.DigestUtils;
import pl.pelritec.procertum.util.HexUtils;

class JdbcKeyStore extends KeyStoreSpi
{
	private static final Logger logger = LoggerFactory.getLogger(JdbcKeyStore.class);
	
    /**
     * Opened only by engineLoad and shared by all queries; it is closed only when the object is
     * finalized, through closeConnection.
     */
    private Connection connection = null;
    private String driverClass = null;
    private String    url          = null;
    private String    username     = null;
    private String    password     = null;
    /**
     * The table and column names are spliced straight into the SQL text; only aliases and digests
     * are bound as parameters.
     */
    private String    table        = null;
    private String    aliasColumn  = null;
    private String    certificateColumn = null;
    private String    sha1Column   = null;

    public JdbcKeyStore()
    {
    }
    
    public JdbcKeyStore(Properties config)
    {
        loadProperties( config );
    }
    
    /**
     * Each missing key leaves its field null, and a later call replaces every field, including
     * with nulls for keys that are absent.
     */
    private void loadProperties(Properties config)
    {
        driverClass       = config.getProperty("driver");
        url               = config.getProperty("url");
        username          = config.getProperty("username");
        password          = config.getProperty("password");
        table             = config.getProperty("table");
        aliasColumn       = config.getProperty("table.alias");
        certificateColumn = config.getProperty("table.certificate");
        sha1Column        = config.getProperty("table.certsha1");
    }

    @Override
    public Enumeration<String> engineAliases()
    {
        Statement statement = null;
        ResultSet result    = null;
        try {
            statement   = connection.createStatement();
            String sql = "SELECT "+aliasColumn+" FROM "+table;
            logger.debug( sql );
            result      = statement.executeQuery(sql);
            Vector<String> vector =  new Vector<String>();
            while (result.next())
            {
                // Aliases are trimmed of surrounding whitespace; a NULL alias makes trim throw,
                // and the catch below then turns the whole listing into an empty enumeration.
                vector.add( result.getString(1).trim() );
            }
            return vector.elements();
        }
        catch( Exception e )
        {
            logger.error( "", e );
            // Callers get the same empty enumeration for an empty table as for a failed query.
            return new Vector<String>().elements();
        }
        finally
        {
            closeResultSet( result );
            closeStatement( statement );
        }
    }

    @Override
    public boolean engineContainsAlias(String arg0)
    {
        PreparedStatement statement = null;
        ResultSet result    = null;
        try {
            String sql = "SELECT "+aliasColumn+" FROM "+table+" WHERE "+aliasColumn+" = ?";
            logger.debug( sql );
            statement   = connection.prepareStatement(sql);
            statement.setString(1, arg0);
            result     = statement.executeQuery();
            // True if at least one row matches, so duplicate aliases still count as present.
            if (result.next())
            {
                return true;
            }
            return false;
        }
        catch( Exception e )
        {
            logger.error( "", e );
            return false;
        }
        finally
        {
            closeResultSet( result );
            closeStatement( statement );
        }
    }

    @Override
    public void engineDeleteEntry(String arg0) throws KeyStoreException
    {
        PreparedStatement statement = null;
        try
        {
            // Removes every row carrying the alias; an alias with no row is not an error.
            String sql = "DELETE FROM "+table+" WHERE " + aliasColumn + " = ?";
            logger.debug( sql );
            statement = connection.prepareStatement(sql);
            statement.setString(1, arg0);
            statement.executeUpdate();
        }
        catch (SQLException e)
        {
            // Only SQL errors are wrapped; a missing connection surfaces as a runtime exception.
            throw new KeyStoreException(e);
        }
        finally
        {
            closeStatement( statement );
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias)
    {
        PreparedStatement statement = null;
        ResultSet result    = null;
        try
        {
            String sql  = "SELECT "+certificateColumn+" FROM "+table+" WHERE " + aliasColumn + " = ?";
            logger.debug( sql );
            statement   = connection.prepareStatement( sql );
            statement.setString(1, alias);
            result      = statement.executeQuery();
            // With no matching row, next returns false and getString throws; the catch logs it and
            // the method returns null.
            result.next();
            String base64 = result.getString( 1 );
            return new X509Certificate( Base64Codec.decode( base64 ) );
        }
        catch( Exception e )
        {
            logger.error( "", e );
        }
        finally
        {
            closeResultSet( result );
            closeStatement( statement );            
        }
        return null;        
    }

    @Override
    public String engineGetCertificateAlias(Certificate certificate)
    {
        PreparedStatement preparedStatement = null;
        ResultSet result    = null;        
        try
        {
            String sql = "SELECT "+aliasColumn+" FROM " + table + " WHERE "+sha1Column+" = ?";
            logger.debug( sql );
            preparedStatement = connection.prepareStatement(sql);
            // The key is the hex of the SHA-1 over the DER bytes, built by the same calls
            // engineSetCertificateEntry uses, so a certificate stored there is found here. If
            // several rows match, the first row's alias is returned.
            preparedStatement.setString(1, HexUtils.bytesToHex(DigestUtils.digest(certificate.getEncoded(), "SHA1")));
            result = preparedStatement.executeQuery();
            result.next();
            return result.getString( 1 ).trim();        
        }
        catch( Exception e )
        {
            logger.error("", e);
        }
        finally
        {
            closeResultSet( result );
            closeStatement( preparedStatement );
        }
        return null;        
    }
    
    @Override
    public Certificate[] engineGetCertificateChain(String arg0)
    {
        return null;
    }
    
    @Override
    public Date engineGetCreationDate(String arg0)
    {
        return null;
    }
    
    @Override
    public Key engineGetKey(String arg0, char[] arg1)
    {
        return null;
    }
    
    @Override
    public boolean engineIsCertificateEntry(String arg0)
    {
        // Every existing alias counts as a certificate entry, because the table holds nothing
        // else.
        return engineContainsAlias(arg0);
    }
    
    @Override
    public boolean engineIsKeyEntry(String arg0)
    {
    	return false;
    }
    
    @Override
    public void engineLoad(InputStream config, char[] password) throws IOException
    {
        try
        {
            // A null stream keeps whatever the Properties constructor set.
            if (config != null)
            {
                Properties props = new Properties();
                props.load(config);
                loadProperties( props );
            }
            // Only the driver is checked; a null url, user or password is passed on to
            // DriverManager as it is.
            if (this.driverClass == null)
            {
            	throw new IOException("Nie ustawiono wszystkich wymaganych parametrów");
            }          
            
            // Loading the driver class lets a driver that registers itself in its static
            // initializer become visible to DriverManager.
            Class.forName(this.driverClass);
            connection = DriverManager.getConnection(url, username, this.password);
        }
        catch (ClassNotFoundException e)
        {
        	logger.error("", e );
        	throw new IOException( e.getMessage() );
        }
        catch (SQLException e)
        {
            //If a security error occurs, e.g.
            //the user or password parameters are invalid
        	logger.error("", e );
        	throw new IOException( e.getMessage() );
        }
    }
    
    @Override
    public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException
    {
        PreparedStatement preparedStatement = null;        
        try
        {
        	// Always inserts a row and never updates one, so setting an alias that already exists
        	// adds a second row unless a table constraint rejects it.
        	String sql = "INSERT INTO "+table+" ("+aliasColumn+", "+certificateColumn+", "+sha1Column+") VALUES (?, ?, ?)";
        	logger.debug( sql );
            preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setString(1, alias);
            preparedStatement.setString(2, Base64Codec.encode( certificate.getEncoded() ));
            // Stores the hex SHA-1 digest that engineGetCertificateAlias later matches.
            preparedStatement.setString(3, HexUtils.bytesToHex(DigestUtils.digest(certificate.getEncoded(), "SHA1")));
            preparedStatement.executeUpdate();
        }
        catch( Exception e )
        {
        	logger.error("", e);
        	throw new KeyStoreException( e );
        }
        finally
        {
        	closeStatement( preparedStatement );
        }
    }
    
    /**
     * Key entries are ignored silently.
     */
    @Override
    public void engineSetKeyEntry(String arg0, byte[] arg1, Certificate[] arg2)
    {
    }
    
    @Override
    public void engineSetKeyEntry(String arg0, Key arg1, char[] arg2, Certificate[] arg3)
    {
    }
    
    @Override
    public int engineSize()
    {
        Statement statement = null;
        ResultSet result    = null;
        try
        {
            statement = connection.createStatement();
            String sql = "SELECT COUNT(*) FROM "+table;
            logger.debug( sql );
            result     = statement.executeQuery(sql);
            result.next();
            // The row count is the number of entries; a failed query yields -1 below.
            return result.getInt(1);
        }
        catch( Exception e )
        {
        	logger.error("", e);
        }
        finally
        {
        	closeResultSet( result );
        	closeStatement( statement );
        }
        return -1;
    }
    
    /**
     * Nothing is written, because entries are already persisted in the database.
     */
    @Override
    public void engineStore(OutputStream arg0, char[] arg1)
    {
    }
    
    @Override
    protected void finalize()
    {
    	// This is the only caller of closeConnection, so the connection stays open until the
    	// garbage collector finalizes the object.
    	closeConnection();
    }
    
    private void closeConnection()
    {
    	if (connection != null)
    	{
    		try
				{
					connection.close();
				}
				catch( SQLException e )
				{
					logger.error("", e);
				}
    	}    	
    }
    
    /**
     * Null-tolerant and logs instead of throwing, so cleanup in finally blocks cannot replace the
     * method's own result or exception.
     */
    private void closeStatement( Statement st )
    {
    	try
			{
				if (st != null)
				{
					st.close();
				}
			}
			catch( SQLException e )
			{
				logger.error("", e);
			}
    }
    private void closeResultSet( ResultSet rs )
    {
			try
			{
				if (rs != null)
				{
					rs.close();
				}
			}
			catch( SQLException e )
			{
				logger.error("", e);
			}
    }    
}
