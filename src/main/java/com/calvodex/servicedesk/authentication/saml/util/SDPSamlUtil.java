/*
 * Injects the SAML style sheet link into a customized login page so that the page keeps working
 * with SAML sign-in. isSamlEnabled reads the SAML_ENABLED value of the SAML category, defaulting
 * to false. checkSamlCssInCustomizedLoginPage uses it to decide whether to touch
 * custom/login/Login.html under the server root directory.
 */
package com.calvodex.servicedesk.authentication.saml.util;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SAML sign-in helpers: a customized login page (custom/login/Login.html) keeps the style sheet
 * of the SAML sign-in button while SAML is enabled (global configuration SAML_ENABLED,
 * category SAML).
 */
public class SDPSamlUtil {

	private static final Logger LOGGER = Logger.getLogger(SDPSamlUtil.class.getName());

	/**
	 * Matched as exact text, so a link written with other spacing or attribute order is not
	 * recognized and a second one is added.
	 */
	public static final String SAML_CSS_LINK = "<link rel=\"stylesheet\" type=\"text/css\" href=\"/style/saml.css\">";

	private static SDPSamlUtil instance = null;

	public static synchronized SDPSamlUtil getInstance() {
		if (instance == null) {
			instance = new SDPSamlUtil();
		}
		return instance;
	}

	public boolean isSamlEnabled() throws Exception {
		// Any value other than true, in any case, counts as disabled.
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("SAML_ENABLED", "SAML", "false"));
	}

	/**
	 * Adds the SAML style sheet to the customized login page when SAML is enabled and the page
	 * lacks it.
	 */
	public void checkSamlCssInCustomizedLoginPage() throws Exception {
		if (!isSamlEnabled()) {
			return;
		}
		// The root directory is joined directly to "custom", so it has to end with a separator.
		File loginPage = new File(SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "login", "Login.html");
		if (!loginPage.isFile()) {
			return;
		}
		String html = new String(Files.readAllBytes(loginPage.toPath()), StandardCharsets.UTF_8);
		if (html.contains(SAML_CSS_LINK)) {
			return;
		}
		// The closing head tag is found in any case, such as </HEAD>; the link goes just before
		// it, or at the very start when the page has none.
		int headEnd = html.toLowerCase().indexOf("</head>");
		html = headEnd >= 0 ? html.substring(0, headEnd) + SAML_CSS_LINK + html.substring(headEnd) : SAML_CSS_LINK + html;
		// The page is overwritten in UTF-8, the charset it was read with.
		Files.write(loginPage.toPath(), html.getBytes(StandardCharsets.UTF_8));
		LOGGER.log(Level.INFO, "SAML style sheet added to the customized login page");
	}
}
