/*
 * Keeps three certificates embedded as PEM text and can turn them into IAIK X509Certificate
 * objects. loadCertificates walks the PEM array in order, converts each block to UTF-8 bytes and
 * parses it. The resulting array therefore matches the source order one for one.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.certificates;

import iaik.x509.X509Certificate;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrustedCertificates {

	private final Logger log = LoggerFactory.getLogger(TrustedCertificates.class);

	/**
	 * Each element is one complete PEM block, from its BEGIN line to its END line plus a trailing
	 * newline, built by concatenating base64 lines. The tabs before continuation lines lie outside
	 * the quotes and are not part of the text. Adding a certificate means adding another such
	 * element; loadCertificates needs no change because it iterates the whole array.
	 */
	private final String[] certificatePems = {"-----BEGIN CERTIFICATE-----\n" +
			"MIIF+DCCBOCgAwIBAgIQWJuRWMfqEISsrIgNfW7b1zANBgkqhkiG9w0BAQsFADCB\n" +
			"gDELMAkGA1UEBhMCUEwxIjAgBgNVBAoMGVVuaXpldG8gVGVjaG5vbG9naWVzIFMu\n" +
			"QS4xJzAlBgNVBAsMHkNlcnR1bSBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTEkMCIG\n" +
			"A1UEAwwbQ2VydHVtIENvZGUgU2lnbmluZyBDQSBTSEEyMB4XDTE2MDEyNzEyNDY1\n" +
			"M1oXDTE5MDEyNjEyNDY1M1owcjELMAkGA1UEBhMCUEwxITAfBgNVBAoMGEFzc2Vj\n" +
			"byBEYXRhIFN5c3RlbXMgUy5BLjEcMBoGA1UEAwwTQXNzZWNvIERhdGEgU3lzdGVt\n" +
			"czEiMCAGCSqGSIb3DQEJARYTa29udGFrdEBhc3NlY29kcy5wbDCCASIwDQYJKoZI\n" +
			"hvcNAQEBBQADggEPADCCAQoCggEBANrM3pGPOZfuOpj4y5wWt94KK6j/1b8lGhTr\n" +
			"iP3X9j6pHVFHtKokjdqMryFyFF7/sFadYpLuqcLUilxTR40QmEIRTjFJwIFbJ7zK\n" +
			"tPMC2T00JrOlsmSIwP2/BhMEs5oqzgXdNQvAKKNxlzWL/Hj/6y3Hi1jokyhBj0kd\n" +
			"Mmp0dywMZSFEPhyY1vPAEPxouNWCkDzAleTGqpLBjjeGG6byV5v2Skv4d3Z6kCZ5\n" +
			"Ef95mAbQdyug96hYfR6JV13XHbwf9e2W+Wn78G8pxr07URFrz9nw1oClLpxTEp3q\n" +
			"IrlJV6vRQKtQSj6z+vamJZ+3Nd/j6jcCcNHqwIiGwShOjE4X+Z8CAwEAAaOCAnkw\n" +
			"ggJ1MAwGA1UdEwEB/wQCMAAwMgYDVR0fBCswKTAnoCWgI4YhaHR0cDovL2NybC5j\n" +
			"ZXJ0dW0ucGwvY3NjYXNoYTIuY3JsMHEGCCsGAQUFBwEBBGUwYzArBggrBgEFBQcw\n" +
			"AYYfaHR0cDovL2NzY2FzaGEyLm9jc3AtY2VydHVtLmNvbTA0BggrBgEFBQcwAoYo\n" +
			"aHR0cDovL3JlcG9zaXRvcnkuY2VydHVtLnBsL2NzY2FzaGEyLmNlcjAfBgNVHSME\n" +
			"GDAWgBTAe7TIt25WpwlImvhyT9fXJCw2PjAdBgNVHQ4EFgQUp5cOVa0tG/W5HoXv\n" +
			"JwZQ3h1b7eQwHQYDVR0SBBYwFIESY3NjYXNoYTJAY2VydHVtLnBsMA4GA1UdDwEB\n" +
			"/wQEAwIHgDCCATgGA1UdIASCAS8wggErMIIBJwYFZ4EMAQQwggEcMCUGCCsGAQUF\n" +
			"BwIBFhlodHRwczovL3d3dy5jZXJ0dW0ucGwvQ1BTMIHyBggrBgEFBQcCAjCB5TAg\n" +
			"FhlVbml6ZXRvIFRlY2hub2xvZ2llcyBTLkEuMAMCAQEagcBVc2FnZSBvZiB0aGlz\n" +
			"IGNlcnRpZmljYXRlIGlzIHN0cmljdGx5IHN1YmplY3RlZCB0byB0aGUgQ0VSVFVN\n" +
			"IENlcnRpZmljYXRpb24gUHJhY3RpY2UgU3RhdGVtZW50IChDUFMpIGluY29ycG9y\n" +
			"YXRlZCBieSByZWZlcmVuY2UgaGVyZWluIGFuZCBpbiB0aGUgcmVwb3NpdG9yeSBh\n" +
			"dCBodHRwczovL3d3dy5jZXJ0dW0ucGwvcmVwb3NpdG9yeS4wEwYDVR0lBAwwCgYI\n" +
			"KwYBBQUHAwMwDQYJKoZIhvcNAQELBQADggEBAK+HFPtA1bVIyBW3rEVkUPGGRwjy\n" +
			"0N2Bh35pSwA3oqClzjuJMy2azpgJcjBU4wJhGlBNZSKu9Gg3oq/TMGEijuWP4P2X\n" +
			"OWQASzp/bziEBLoMPG2DNSN00uIBW+XoVoLn+jzPJ5msiZqhERIawav6MFDwXy+r\n" +
			"JGQzynRkhuUEQjSDcRo8524yxsy38LEKW65GgclH6T7RPMfakXNfRBj18uA0eh8k\n" +
			"C5fZ5uhMoNLwFpy7qc0eIYVn9dZSiAMd7dkjmL52WW5twv/pMsmniB1FxZxrW3nT\n" +
			"Mo/IA4HkYasYTwuKZ4YMBh/UEiK6Fm0Pw9x53tLVPTWktpEas27Y1i/+B9k=\n" +
			"-----END CERTIFICATE-----\n",

			"-----BEGIN CERTIFICATE-----\n" +
					"MIIE3jCCA8agAwIBAgIQazJqDwMo03odUwv9I71I4jANBgkqhkiG9w0BAQsFADB+\n" +
					"MQswCQYDVQQGEwJQTDEiMCAGA1UEChMZVW5pemV0byBUZWNobm9sb2dpZXMgUy5B\n" +
					"LjEnMCUGA1UECxMeQ2VydHVtIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MSIwIAYD\n" +
					"VQQDExlDZXJ0dW0gVHJ1c3RlZCBOZXR3b3JrIENBMB4XDTE1MTAyOTExMzAyOVoX\n" +
					"DTI3MDYwOTExMzAyOVowgYAxCzAJBgNVBAYTAlBMMSIwIAYDVQQKDBlVbml6ZXRv\n" +
					"IFRlY2hub2xvZ2llcyBTLkEuMScwJQYDVQQLDB5DZXJ0dW0gQ2VydGlmaWNhdGlv\n" +
					"biBBdXRob3JpdHkxJDAiBgNVBAMMG0NlcnR1bSBDb2RlIFNpZ25pbmcgQ0EgU0hB\n" +
					"MjCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALfbqNjI47za2oO6ub/W\n" +
					"1VdTQbdAuhcMRJXU6WY7f7S+kKOUCaWtISAXgEa0QyY+jksaZOwOQDJD/IKf/0ot\n" +
					"6pTdWhE2i2Hv7BbUSQPY513DZVvyTgsrw8FT+kAtwqszJAWBcH7Ih0yf0YDCGHsO\n" +
					"FL1OA0PLKEiwLeY23xs9i8OMnTee4QbXJVDfeT3at1/rRr52KDa4AgBGA9A0G3i0\n" +
					"KMdRx8iVP26NiRjcSfHCDxr0gYHHbdQEd8Uhoy5T+XfP3Kmbw8Hl1WcvMbzAwmic\n" +
					"SpblH/HzSDUO9uSxxe+HgDrigAw0nfoUZHHkHKGqss8Ap+M3cvlArZ4olQINzpDj\n" +
					"W8UCAwEAAaOCAVMwggFPMA8GA1UdEwEB/wQFMAMBAf8wHQYDVR0OBBYEFMB7tMi3\n" +
					"blanCUia+HJP19ckLDY+MB8GA1UdIwQYMBaAFAh2zcsH/yT2xc3tu5C84oQ3RnX3\n" +
					"MA4GA1UdDwEB/wQEAwIBBjATBgNVHSUEDDAKBggrBgEFBQcDAzAvBgNVHR8EKDAm\n" +
					"MCSgIqAghh5odHRwOi8vY3JsLmNlcnR1bS5wbC9jdG5jYS5jcmwwawYIKwYBBQUH\n" +
					"AQEEXzBdMCgGCCsGAQUFBzABhhxodHRwOi8vc3ViY2Eub2NzcC1jZXJ0dW0uY29t\n" +
					"MDEGCCsGAQUFBzAChiVodHRwOi8vcmVwb3NpdG9yeS5jZXJ0dW0ucGwvY3RuY2Eu\n" +
					"Y2VyMDkGA1UdIAQyMDAwLgYEVR0gADAmMCQGCCsGAQUFBwIBFhhodHRwOi8vd3d3\n" +
					"LmNlcnR1bS5wbC9DUFMwDQYJKoZIhvcNAQELBQADggEBAKrlP3ZUAkxwDimpOZYG\n" +
					"DzG3C/Gmi1L7EI9PQluMvTEjAWad6CmhTcNQ+vf4RQ4dgtf8/qYyBHP9cezMiA+j\n" +
					"kgjFgVgC/QtpO824P0k90I0cExRoLpsNmq2wGeKe0nw5d4hvI/17hPxEbbW6a3CS\n" +
					"VWyUsdg3/alZHbRjstwTzXiOJTXBmo83hC7URczj9cyNc6jjOm3nlZRwV5FQtm3v\n" +
					"c3JPLwKHYOLqIqHtPv3Ri2aNLnJtT8ZdNe6TqJjSZ2rp2hnNAoP5dPxfehgEKB7d\n" +
					"IjM7dmxHBV3VUv4OunbzgxDHbjBfp2DH+nQnMZsog+0hihvxI1KE7ZW8rTqlo0IB\n" +
					"nbw=\n" +
					"-----END CERTIFICATE-----\n",


					"-----BEGIN CERTIFICATE-----\n" +
							"MIIDuzCCAqOgAwIBAgIDBETAMA0GCSqGSIb3DQEBBQUAMH4xCzAJBgNVBAYTAlBM\n" +
							"MSIwIAYDVQQKExlVbml6ZXRvIFRlY2hub2xvZ2llcyBTLkEuMScwJQYDVQQLEx5D\n" +
							"ZXJ0dW0gQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkxIjAgBgNVBAMTGUNlcnR1bSBU\n" +
							"cnVzdGVkIE5ldHdvcmsgQ0EwHhcNMDgxMDIyMTIwNzM3WhcNMjkxMjMxMTIwNzM3\n" +
							"WjB+MQswCQYDVQQGEwJQTDEiMCAGA1UEChMZVW5pemV0byBUZWNobm9sb2dpZXMg\n" +
							"Uy5BLjEnMCUGA1UECxMeQ2VydHVtIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MSIw\n" +
							"IAYDVQQDExlDZXJ0dW0gVHJ1c3RlZCBOZXR3b3JrIENBMIIBIjANBgkqhkiG9w0B\n" +
							"AQEFAAOCAQ8AMIIBCgKCAQEA4/t9o3K6wvDJFIf1awFO4W5AB7ptJ11/91sts1rH\n" +
							"UV+rpDKmYYe2bg+G0jACl/jXaVehGDldamR5xgFZrDwxSjh80gTSSyjoIF87B6LM\n" +
							"TXPb865Px1bVWqeWifrzq2jUI4ZZJ88JJ7ysbnKDHDBy3+Ci6dLhdHUZvSqeexVU\n" +
							"BBvXQzmtVSjF4hq79MDkrjhJM8x2hZ85RdKknvISjFH4fOQtf/WsX+sWn7Et0brM\n" +
							"kUJ3TCXJkDhv2/DM+44el1k+1WBO5gUo7Ul5E0u6SNsv+XLTOcr+H9g0cvW0QM8x\n" +
							"AcPs3hEtF10fuFDRXhmnad4HMyjKUJX5p1TLVIZQRan5SQIDAQABo0IwQDAPBgNV\n" +
							"HRMBAf8EBTADAQH/MB0GA1UdDgQWBBQIds3LB/8k9sXN7buQvOKEN0Z19zAOBgNV\n" +
							"HQ8BAf8EBAMCAQYwDQYJKoZIhvcNAQEFBQADggEBAKaorSLOAT2mo/9i0Eidi15y\n" +
							"sHhE49wcrwn9I0j6vSrEuVUEtRCjjSfeC4Jj0O7eDDd5QVsisrCaQVymcODU0HfL\n" +
							"I9MA4GxWL+FpDQ3Zqr8hgVDZBqWo/5U30Kr+4rP1mS1FhIrlQgnXdAIv94nYmem8\n" +
							"J9RHjboNRhx3zxSkHLmkMcScKHQDNP8zGSal6Q10tz6XxnboJ5ajZt3hrvJBW8qY\n" +
							"VoNzcOSGGtIxQbovvi0TWnZvTuhOgQ4/WwMioBK+ZlgRSssDxLQqKi2WF+A5VLxI\n" +
							"03YnnZotBqbJ7DnSq9ufmgsnAjUpsUCV5/nonFWIGUbWtzT1fs45mtk48VH3Tyw=\n" +
							"-----END CERTIFICATE-----\n"};

	public void verify()
	{
		Thread.currentThread().getContextClassLoader();
	}

	/**
	 * Returns the parsed certificates in array order; the first block that fails to parse throws
	 * CertificateException out of the method, so callers get either all certificates or none.
	 */
	private X509Certificate[] loadCertificates() throws java.security.cert.CertificateException
	{
		List<X509Certificate> result = new ArrayList<>();
		for (String pem : certificatePems)
		{
			// The whole PEM text, header and footer lines included, is passed as UTF-8 bytes, and
			// the IAIK constructor does all the decoding.
			X509Certificate certificate = new X509Certificate(pem.getBytes(StandardCharsets.UTF_8));
			result.add(certificate);
		}

		// Passing a zero-length array lets toArray allocate one of the right size; with the three
		// embedded blocks the result has length three.
		return result.toArray(new X509Certificate[0]);
	}
}
