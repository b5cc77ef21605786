package pl.pelritec.procertum.tsl2;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import pl.pelritec.procertum.certificatestore.CertificateStore;
import pl.pelritec.procertum.certificatestore.CertificateStoreException;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.tsl.DigitalIdentity;
import pl.pelritec.procertum.tsl.Extension;
import pl.pelritec.procertum.tsl.ExtensionList;
import pl.pelritec.procertum.tsl.TrustServiceProvider;
import pl.pelritec.procertum.tsl.TrustServiceStatusList;
import pl.pelritec.procertum.tsl.TspService;
import pl.pelritec.procertum.tsl.TspServiceInformation;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.util.certpolicies.CertPolicyChecker;

public class TslCertificateLoader {
	private static final URL defaultTslUrl;
	private static final Logger logger;
	static {
		try {
			defaultTslUrl = new URL("https://www.nccert.pl/tsl/PL_TSL.xml");
		} catch (MalformedURLException e) {
			throw new RuntimeException("Nieprawidłowy adres domyślnej listy TSL", e);
		}
		logger = LoggerFactory.getLogger(TslCertificateLoader.class);
	}
	
	private URL tslUrl = defaultTslUrl;
	
	private TslCertificateLoader() {
		
	}

	public URL getUrlTSL() {
		return tslUrl;
	}

	public void setUrlTSL(URL tslUrl) {
		this.tslUrl = tslUrl;
	}
	
	public static TslCertificateLoader getInstance() {
		return new TslCertificateLoader();
	}
	
	private TrustServiceStatusList unmarshalTrustList() throws JAXBException {
		JAXBContext ctx = JAXBContext.newInstance("pl.pelritec.procertum.tsl.generated");
		Unmarshaller unmarshaller = ctx.createUnmarshaller();
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			XMLReader reader = spf.newSAXParser().getXMLReader();
			SAXSource source = new SAXSource(reader, new InputSource(this.tslUrl.toExternalForm()));
		    return ((JAXBElement<TrustServiceStatusList>) unmarshaller.unmarshal(source)).getValue();
		} catch (ParserConfigurationException e) {
			throw new JAXBException(e);
		} catch (SAXException e) {
			throw new JAXBException(e);
		}
	}	
	
	public List<QcaInfo> getQCAInfos() throws JAXBException, CertificateException {
		URL tslURL = getUrlTSL();
		return loadQCAInfosFromTSL(tslURL);
	}	
	
	/**
	 * Metoda pobiera informację o wydawcach/agencjach certyfikatów kwalifikowanych.
	 * 
	 * @param tslURL - adres URL pliku TSL z którego należy pobrać informacje.
	 * @return - metoda zwraca listę z informacją o agencjach/wydawcach certyfikatów kwalifikowanych.
	 * @throws JAXBException - 
	 *     <code>JAXBException</code> jest zgłaszany w przypadku braku uprawnień dostępu do pliku lub w przypadku nie poprawnego pliku TSL.
	 */
	public List<QcaInfo> loadQCAInfosFromTSL(URL tslURL) throws JAXBException, CertificateException {
		setUrlTSL(tslURL);
		
		List<QcaInfo> qcaInfos = new ArrayList<QcaInfo>();
		
		// wczytanie certyfikatów kwalifikowanych i polityk z listy TSL
		TrustServiceStatusList trustServiceStatusList = unmarshalTrustList();
		List<TrustServiceProvider> trustServiceProviders = trustServiceStatusList.getTrustServiceProviderList().getTrustServiceProvider();
		if(logger.isInfoEnabled()) {
			logger.info("Rozpoczęto pobieranie certyfikatów kwalifikowanych i polityk certyfikacji z listy TSL ({}).", getUrlTSL());	
		}
		for (TrustServiceProvider trustServiceProvider : trustServiceProviders) {
			List<TspService> tspServiceList = trustServiceProvider.getTSPServices().getTSPService();
			for (TspService tspService : tspServiceList) {
				TspServiceInformation tspServiceInformation = tspService.getServiceInformation();
				if ("http://uri.etsi.org/TrstSvc/Svctype/CA/QC".equals(tspServiceInformation.getServiceTypeIdentifier())) {
					String serviceStatus = tspServiceInformation.getServiceStatus();
					if ("http://uri.etsi.org/TrstSvc/eSigDir-1999-93-EC-TrustedList/Svcstatus/undersupervision".equals(serviceStatus) ||
							"http://uri.etsi.org/TrstSvc/eSigDir-1999-93-EC-TrustedList/Svcstatus/supervisionincessation".equals(serviceStatus) ||
							"http://uri.etsi.org/TrstSvc/eSigDir-1999-93-EC-TrustedList/Svcstatus/accredited".equals(serviceStatus)) {
						List<DigitalIdentity> digitalIdentities = tspServiceInformation.getServiceDigitalIdentity().getDigitalId();
						for (DigitalIdentity digitalIdentity : digitalIdentities) {
							byte[] content = digitalIdentity.getX509Certificate();
							if (content != null) {
								QcaInfo qcaInfo = new QcaInfo();
								
								X509Certificate x509Certificate = new X509Certificate(content);
								qcaInfo.setX509Certificate(x509Certificate);
								
								ExtensionList extensionList = tspServiceInformation.getServiceInformationExtensions();
								if(null != extensionList) {
									List<Extension> extensions = extensionList.getExtension();
									for (Extension extension : extensions) {
										List<Object> extValues = extension.getContent();
										for (Object obj : extValues) {
											if(null != obj && obj instanceof Element) {
												NodeList nodeList = ((Element)obj).getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "Identifier");
												if(null != nodeList && 0 != nodeList.getLength()) {
													Node node = nodeList.item(0);
													String nodeTxt = ((Element)node).getTextContent();
													if(!StringUtils.isBlank(nodeTxt)) {
														qcaInfo.getPolicyList().add(nodeTxt);													
													}
												}
											}
										}
									}
								}
								if(logger.isDebugEnabled()) {
									logger.debug("Dodanie certyfikatu: {}",CertificateStrings.getSubjectAndSerialNumberString(qcaInfo.getX509Certificate()));
									if(!qcaInfo.getPolicyList().isEmpty()) {
										logger.debug("Dodanie polityki certyfikacji: {}\n",StringUtils.join(qcaInfo.getPolicyList().iterator(), ", ").trim());
									}
								}								
								qcaInfos.add(qcaInfo);
							}
						}
					}
				}
			}
		}
		if(logger.isInfoEnabled()) {
			logger.info("Zakończono pobieranie certyfikatów kwalifikowanych i polityk certyfikacji z listy TSL ({}).", getUrlTSL());
		}
		return qcaInfos;
	}

	/**
	 * Metoda konwertuje listę informacji o agencjach/wydawcach certyfikatów kwalifikowanych <code>QcainfoList</code> na zbiór (<code>Set</code>) 
	 * polityk certyfikatów obsługiwanych przez agencje/wydawców tych certyfikatów.
	 * @param qCAInfoList - metoda przyjmuje listę typu <code>QcainfoList</code> z informacją o agencjach/wydawctach certyfikatów kwalifikowanych.
	 * @return
	 *     <code>qCAInfosToCertPolicySet</code> zwraca zbiór polityk certyfikatów obsługiwanych przez agencje/wydawców tych certyfikatów.	 
	 */
	public Set<String> qCAInfosToCertPolicySet(List<QcaInfo> qCAInfoList){
		Set<String> res = new HashSet<String>();
		for (QcaInfo qcaInfo : qCAInfoList) {
			res.addAll(qcaInfo.getPolicyList());
		}
		return res;
	}	
	/**
	 * Metoda konwertuje listę informacji o agencjach/wydawcach certyfikatów kwalifikowanych <code>QcainfoList</code> na zbiór (<code>Set</code>) 
	 * polityk certyfikatów obsługiwanych przez agencje/wydawców tych certyfikatów.
	 * @param qCAInfoList - metoda przyjmuje listę typu <code>QcainfoList</code> z informacją o agencjach/wydawctach certyfikatów kwalifikowanych.
	 * @return
	 *     <code>qCAInfosToCertPolicySetArray</code> zwraca tablice String z polityk certyfikatów obsługiwanych przez agencje/wydawców tych certyfikatów.	 
	 */	
	public String[] qCAInfosToCertPolicySetArray(List<QcaInfo> qCAInfoList){		
		Set<String> res = qCAInfosToCertPolicySet(qCAInfoList);
		String[] resArr = new String[res.size()]; 
		res.toArray(resArr);
		return resArr;
	}

	/**
	 * Metoda konwertuje listę informacji o agencjach/wydawcach certyfikatów kwalifikowanych <code>QcainfoList</code> na łańcuch znaków
	 * zawierający identyfikatory polityk certyfikatów obsługiwanych przez agencje/wydawców tych certyfikatów.
	 * @param qCAInfoList - metoda przyjmuje listę typu <code>QcainfoList</code> z informacją o agencjach/wydawctach certyfikatów kwalifikowanych.
	 * @return
	 *     <code>qCAInfosToCertPolicySetStr</code> zwraca łańcuch znaków zawierający identyfikatory polityk certyfikatów obsługiwanych
	 *     przez agencje/wydawców tych certyfikatów.	 
	 */	
	public String qCAInfosToCertPolicySetStr(List<QcaInfo> qCAInfoList){
		return StringUtils.join(qCAInfosToCertPolicySet(qCAInfoList).iterator(), ", ").trim();
	}	

	/**
	 * Pobiera z adresu domyślnego listę TSL i rejestruje wszystkie polityki w CertPolicyChecker oraz
	 * certyfikaty wydawców certyfikatów kwalifikowanych w jedynym keystore rejestrowanym
	 * pod nazwą "QCA-TSL". Certyfikaty te są ustawiane jako aliasy "QCA-TSL*".
	 */
	public static synchronized void registerQualified() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, JAXBException, CertificateStoreException {
		registerQualified(defaultTslUrl);
	}

	/**
	 * Pobiera z adresu url listę TSL i rejestruje wszystkie polityki w CertPolicyChecker oraz
	 * certyfikaty wydawców certyfikatów kwalifikowanych w jedynym keystore rejestrowanym
	 * pod nazwą "QCA-TSL". Certyfikaty te są ustawiane jako aliasy "QCA-TSL*".
	 */
	public static synchronized void registerQualified(URL url) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, JAXBException, CertificateStoreException {
		TslCertificateLoader tslCertLoader = getInstance();
		tslCertLoader.setUrlTSL(url);
		List<QcaInfo> infoList = tslCertLoader.getQCAInfos();
		CertPolicyChecker.setDefaultPolicySet(tslCertLoader.qCAInfosToCertPolicySet(infoList));
		
		CertificateStore cs = CertificateStoreFactory.getInstance();
		cs.removeCertificateStore("QCA-TSL");
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, "".toCharArray());
		int qcaCt = 0;
		for (QcaInfo i : infoList) {
			ks.setCertificateEntry("QCA-TSL" + (qcaCt++), i.getX509Certificate());
		}
		
		if(logger.isInfoEnabled()) {
			logger.info("Rejestrajacja kwalifikowanych certyfikatów i polityk certyfikacji z TSL ({}).", 
					tslCertLoader.getUrlTSL());
		}				
		cs.addCertificateStore(ks, "QCA-TSL", true);
	}
}
