/*
 * Parses the program arguments once with Commons CLI and answers the application's option queries
 * from the parsed command line. The flags -t, -p, -xkms, -save and -d map to boolean getters, and
 * -o carries a port list handed to PortParser. Leftover positional arguments supply the locale
 * (the first one) and may carry a maxFilesSize=N setting. Parsing happens in the constructor, so
 * an unknown option such as -x makes construction throw ParseException.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.cli.AlreadySelectedException;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.util.PortParser;

/**
 * Command line options injection
 */
public class CommandLineOptions implements Options
{
	private final Logger log = LoggerFactory.getLogger(CommandLineOptions.class);

	private final CommandLine commandLine;
	private static final String DEFAULT_MAX_FILES_SIZE = "31457280"; // 30 MB (30 * 2^20 bytes)
	
	public CommandLineOptions(String[] args) throws ParseException
	{
		Option optionT = new Option("t", false, "Chowanie aplikacji do zasobnika systemowego");
		Option optionP = new Option("p", false, "Parowanie strony z CryptoAgentem");
		// -o takes a value, which getPorts reads.
		Option optionO = new Option("o", true, "--");
		Option optionXkms = new Option("xkms", false, "Łączenie się z XKMS");
		Option optionUseSpecialCertificateStorage = new Option("save", false, "Używanie dodatkowego magazynu dyskowego");
		Option optionUseDefaultDatabase = new Option("d", false, "Użycie domyślnej bazy");
		Option optionMaxFilesSize = new Option ("maxFilesSize", DEFAULT_MAX_FILES_SIZE, true, "Użycie domyślnego maksymalnego rozmiaru podpisywanej paczki");
		
		org.apache.commons.cli.Options options = new org.apache.commons.cli.Options();
		options.addOption(optionT);
		options.addOption(optionP);
		options.addOption(optionO);
		options.addOption(optionXkms);
		options.addOption(optionUseSpecialCertificateStorage);
		options.addOption(optionUseDefaultDatabase);
		options.addOption(optionMaxFilesSize);
		
		// DefaultParser leaves tokens that are not options, such as pl_PL or maxFilesSize=1048576,
		// in the positional argument list that getLocale and getMaxFilesSize read.
		commandLine = new DefaultParser().parse(options, args);
	}
	
	@Override
	public Optional<Locale> getLocale()
	{
		String[] args = commandLine.getArgs();
		if (args.length > 0)
		{
			try
			{
				// The first positional argument is trimmed, and blank text becomes null, giving an
				// empty Optional; text LocaleUtils cannot parse throws, is logged at debug level
				// and also yields empty. For example "pl_PL" gives Locale pl_PL, but if
				// maxFilesSize=1048576 comes first the locale is empty.
				return Optional.ofNullable(LocaleUtils.toLocale(StringUtils.trimToNull(args[0])));
			}
			catch (Exception e)
			{
				log.debug("Niepoprawna wartość języka " + args[0], e);
			}
		}
		
		/*
		  Jeżeli żadna wartość nie została podana
		 */
		return Optional.empty();
	}

	@Override
	public boolean isSystemTrayEnabled()
	{
		return commandLine.hasOption("t");
	}

	@Override
	public boolean isPairingEnabled()
	{
		return commandLine.hasOption("p");
	}

	@Override
	public Optional<List<String>> getPorts()
	{
		// Without -o the result is empty; otherwise the list is whatever PortParser builds from
		// the raw value.
		if (!commandLine.hasOption("o"))
		{
			return Optional.empty();
		}
		
		return Optional.of(PortParser.parseStringPorts(commandLine.getOptionValue("o")));
	}
	

	@Override
	public boolean useDefaultDatabase() {

		return commandLine.hasOption("d");
	}

	@Override
	public boolean useXkmsConnection() {

		return commandLine.hasOption("xkms");
	}

	@Override
	public boolean useLocalCertificateStorage() {

		return commandLine.hasOption("save");
	}

	@Override
	public Long getMaxFilesSize() {
		
		// Reads positional arguments, then the -maxFilesSize option value, which takes precedence.
		// For "maxFilesSize=1048576" the result is 1048576; when several match, the last one wins.
		Long maxFilesSize = Long.parseLong(DEFAULT_MAX_FILES_SIZE);
		
		try {
			for (String argument : commandLine.getArgList()) { 
		
			     // A matching argument without '=' gives indexOf -1, so substring(0) keeps the
			     // whole text and parsing it fails.
			     if(argument.contains("maxFilesSize"))
			     maxFilesSize = Long.parseLong(argument.substring(argument.indexOf('=')+1));
			}
			if (commandLine.hasOption("maxFilesSize"))
				maxFilesSize = Long.parseLong(commandLine.getOptionValue("maxFilesSize").trim());
		} catch (Exception e) {
			
			// After a failure the method returns the default or the last value parsed before it,
			// and any later argument or the option value is never read.
			log.error("Błędna wartość parametru maxFilesSize");
		}
		return maxFilesSize;
	}
}
