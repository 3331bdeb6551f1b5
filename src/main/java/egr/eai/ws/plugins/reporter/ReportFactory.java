/*
 * Turns JSON report requests into PDF jobs and builds the parameter map that report templates
 * read. A request is parsed, matched to a template and wrapped in a ReportHelper, then run as a
 * ReportTask on a shared, fixed-size pool and awaited with a timeout. When a task fails, times out
 * or the wait is interrupted, the session is saved as an obk file under the plugin data directory
 * for troubleshooting. The static helpers gather the parameters: prices, taxes, root and optional
 * totals, addresses, template app data and a recursive folder tree of the basket.
 * generateTemplateDataJson serializes the same parameters and article list to JSON.
 */
package egr.eai.ws.plugins.reporter;

import egr.eai.basket.BItemId;
import egr.eai.basket.BasketSaveOptions;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IBasketConfig;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketView;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.IFolderItem;
import egr.eai.basket.IInactivePositionState;
import egr.eai.basket.ISetArticleItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.VItemId;
import egr.eai.basket.pricing.ICalculation;
import egr.eai.basket.pricing.IDocumentCalculation;
import egr.eai.basket.tax.ITaxScheme;
import egr.eai.basket.tax.ITaxType;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.fw.fscache.FileCacheException;
import egr.eai.project.IProject;
import egr.eai.project.IProjectSettings;
import egr.eai.project.ProjectException;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.IAddress;
import egr.eai.server.IHttpExchange;
import egr.eai.server.LockedSession;
import egr.eai.types.PMLText;
import egr.eai.util.xml.AppDataAccess;
import egr.eai.ws.plugins.ReporterPlugin;
import egr.eai.ws.plugins.commons.exceptions.ExportException;
import egr.eai.ws.plugins.commons.exceptions.ViewNotFoundException;
import egr.eai.ws.plugins.commons.exports.ExportHelper;
import egr.eai.ws.plugins.commons.exports.calc.CalculationLine;
import egr.eai.ws.plugins.commons.exports.calc.CalculationOptions;
import egr.eai.ws.plugins.commons.exports.model.Address;
import egr.eai.ws.plugins.commons.exports.model.Prices;
import egr.eai.ws.plugins.commons.exports.utils.NumberFormatter;
import egr.eai.ws.plugins.reporter.concurrent.ReportTask;
import egr.eai.ws.plugins.reporter.concurrent.ReporterThreadPoolExecutor;
import egr.eai.ws.plugins.reporter.fop.AppDataPath;
import egr.eai.ws.plugins.reporter.fop.AppDataType;
import egr.eai.ws.plugins.reporter.fop.FopTemplate;
import egr.eai.ws.plugins.reporter.fop.TemplateAppData;
import egr.eai.ws.plugins.reporter.fop.TemplateData;
import egr.eai.ws.plugins.reporter.http.TemplateOptions;
import egr.eai.ws.plugins.reporter.model.Article;
import egr.eai.ws.plugins.reporter.model.FolderData;
import egr.eai.ws.plugins.reporter.model.ItemData;
import egr.eai.ws.plugins.reporter.model.ProjectData;
import egr.eai.ws.plugins.reporter.template.ReportException;
import egr.eai.ws.plugins.reporter.template.TemplateManager;
import egr.eai.ws.plugins.reporter.util.CalculationUtil;
import egr.eai.ws.plugins.reporter.util.ImageUtil;
import egr.eai.ws.plugins.reporter.util.TemplateUtils;
import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal64;
import egr.generic.DispRef;
import egr.generic.LanguageList;
import egr.generic.ObjectKey;

import java.io.File;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.module.jaxb.JaxbAnnotationModule;

/**
 * One instance owns the executor, so every report generated through it shares the same pool size
 * and timeout.
 */
public class ReportFactory implements ReportService {

	/**
	 * Runs each ReportTask; its core and maximum size are equal and its queue is unbounded, so
	 * requests beyond the pool size wait in the queue.
	 */
	private final ReporterThreadPoolExecutor reportTaskService;
	
	/**
	 * Maximum wait for a single report, in seconds, as passed to Future.get.
	 */
	private final long reportTaskTimeout;
	private final ReporterPlugin plugin;
	private final TemplateManager templateManager;
	/**
	 * Honors JAXB annotations on the request model and ignores unknown JSON properties, so extra
	 * request fields do not fail parsing.
	 */
	private final ObjectMapper objectMapper;

	/**
	 * @param plugin
	 * @param templateManager
	 */
	public ReportFactory(ReporterPlugin plugin, TemplateManager templateManager) {
		// Settings are read once here, so later changes to the pool size or timeout need a new
		// factory.
		this.plugin = plugin;
		this.templateManager = templateManager;

		BlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<Runnable>();

		int threadPoolSize = ReporterPlugin.PLUGIN_SETTINGS.threadPoolSize();
		this.reportTaskTimeout = ReporterPlugin.PLUGIN_SETTINGS.reportTaskTimeout();
		this.reportTaskService = new ReporterThreadPoolExecutor(threadPoolSize, threadPoolSize, 60, TimeUnit.SECONDS, blockingQueue, new ThreadPoolExecutor.AbortPolicy());
		
		this.objectMapper = JsonMapper.builder()
        .addModule(new JaxbAnnotationModule())
		.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .build();
	}

	@Override
	public void generateReport(IHttpExchange exchange, LockedSession lockedSession, String exportRequestString, ObjectKey projectKey, String templateKey, String outPath) throws IllegalArgumentException, ExportException, ParseException, ViewNotFoundException, ArgumentException {
		// All three inputs must be non-blank; null, empty and whitespace-only values fail before
		// any JSON parsing.
		if (StringUtils.isBlank(exportRequestString) || StringUtils.isBlank(templateKey) || StringUtils.isBlank(outPath)) {
			throw new IllegalArgumentException("exportRequest, templateKey and pdf file path cannot be empty!");
		}
		
		ReportRequest exportRequest = this.objectMapper.readValue(exportRequestString, ReportRequest.class);
		// Templates are looked up by exact key; an unknown key is reported as
		// IllegalArgumentException, like blank input.
		FopTemplate template = this.templateManager.getTemplates().get(templateKey);
		if (template == null) {
			throw new IllegalArgumentException("Template not found!");
		}
		
		ReportHelper helper = new ReportHelper(this.plugin, exchange, lockedSession, exportRequest, projectKey, template);
		// Blocks the calling thread until the task finishes, fails or times out.
		generateReport(helper, outPath);
	}

	/**
	 * 
	 * @param helper
	 * @param outPath
	 * @throws ExportException
	 */
	public void generateReport(ReportHelper helper, String outPath) throws ExportException {
		// The task writes its output to outPath; this method only waits and handles the outcome.
		ReportTask task = new ReportTask(helper, outPath);
		Future<?> future = this.reportTaskService.submit(task);

		// Starts as true so that every exit path other than a completed get, including rethrown
		// exceptions, triggers the obk dump in finally.
		boolean failed = true;
		try {
			// Throws TimeoutException once reportTaskTimeout seconds pass; exceptions thrown
			// inside the task arrive wrapped in ExecutionException.
			future.get(this.reportTaskTimeout, TimeUnit.SECONDS);
			failed = false;
		} catch (InterruptedException ex) {
			// treated as a failed task; the interrupt is kept for the caller
			Thread.currentThread().interrupt();
			// The interrupt flag is restored before wrapping, so callers can still see the
			// interruption.
			throw new ExportException(ex);
		} catch (CancellationException | ExecutionException | TimeoutException ex) {
			if (ex instanceof TimeoutException) {
				// Passing false lets a task that is already running keep going without an
				// interrupt; only a task still in the queue is prevented from starting.
				future.cancel(false);
				ReporterPlugin.LOG.warn("Report task took too long and timed out! %s", task.taskInfo(null));
			}
			// Each failure type, timeout included, leaves this method as ExportException with the
			// cause attached.
			throw new ExportException(ex);
		} finally {
			if (failed) {
				// dump session obk in plugin data directory to troubleshoot failed tasks
				try {
					BasketSaveOptions bskSaveOpts = new BasketSaveOptions();
					// The legacy calculation is saved only when a calculation name is set, so the
					// dump holds the same pricing the report used.
					if (StringUtils.isNotBlank(helper.ppName)) {
						bskSaveOpts.setLegacyCalculationName(helper.ppName);
						bskSaveOpts.setSaveLegacyCalculation(true);
					}

					Path pluginDir = helper.plugin.getPluginDataDir();
					File obkDir = pluginDir.resolve("session-obk").toFile();
					// Creates the session-obk folder on first use; the result of mkdirs is not
					// checked, and a failed save is logged below.
					if (!obkDir.isDirectory()) {
						obkDir.mkdirs();
					}
					// The timestamp is day, month, year, hours, minutes and seconds with no
					// separators, so two dumps of one session within the same second share a name.
					DateTimeFormatter formatter = DateTimeFormatter.ofPattern("ddMMyyyyHHmmss");
					String timestamp = formatter.format(LocalDateTime.now());
					String filename = String.format("%s-%s.obk", helper.session.getSessionId().toString(), timestamp);
					Path obkPath = obkDir.toPath().resolve(filename);

					// Runs in finally; its own failures are only logged, so the ExportException
					// already thrown still reaches the caller.
					helper.session.saveSession(helper.project, obkPath, bskSaveOpts, true);
					ReporterPlugin.LOG.info("OBK for failed PDF task was saved in the plugin directory at: %s %s", obkPath.toString(), task.taskInfo(null));
				} catch (RuntimeException | ArgumentException | FileCacheException | ProjectException ex) {
					ReporterPlugin.LOG.err(ex, "Failed to save obk of failed PDF task! %s", task.taskInfo(null));
				}
			}
		}
	}

	/**
	 * 
	 * @param helper
	 * @return
	 * @throws ExportException
	 */
	public byte[] generateTemplateDataJson(ReportHelper helper) throws ExportException {
		byte[] debugJson = null;
		List<Article> articles = null;
		Map<String, Object> params = null;
		Collection<Object> sourceCollection = null;
		try {
			// Builds the same article list and parameters that the PDF path uses, so this output
			// mirrors what a template receives.
			ArticleList articleList = ArticleListBuilder.build(helper);
			articles = articleList.getArticles();
			params = getReportParameters(helper, articleList);
			
			// The JSON root has two keys: parameters for the report parameters and data for the
			// articles.
			Map<String, Object> json = new HashMap();
			json.put("parameters", params);
			json.put("data", articles);
			
			// Serialization finishes here, before finally clears the collections, so the returned
			// bytes are not affected by the clearing.
			debugJson = this.objectMapper.writeValueAsBytes(json);
		} catch (ReportException | InconsistentStateException | ViewNotFoundException | ArgumentException | NameNotFoundException | MalformedURLException ex) {
			throw new ExportException(ex);
		} finally {
			// The collections are cleared whether or not serialization succeeded; on failure the
			// method throws and returns nothing.
			if (articles != null) {
				articles.clear();
			}
			
			if (params != null) {
				params.clear();
			}
			
			if (sourceCollection != null) {
				sourceCollection.clear();
			}
		}
		return debugJson;
	}
	

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static final Map<String, Object> getReportParameters(ReportHelper helper, ArticleList articleList) throws MalformedURLException, InvalidUnicodeIdentifierException, NameNotFoundException, InconsistentStateException, ReportException, ViewNotFoundException, ArgumentException {
		Map<String, Object> parameters = new HashMap<>();

		// Templates get an absolute base path, so relative resources resolve the same way whatever
		// the working directory is.
		parameters.put("egr_report_TemplatePath", helper.template.getBasePath().toAbsolutePath().toString());
		parameters.put("egr_report_i18nLocale", helper.locale);
		parameters.put("egr_report_sessionLocale", helper.sessionLocale);
		parameters.put("egr_report_NumberFormatter", new NumberFormatter(helper));
		parameters.put("egr_report_Calculation", new CalculationUtil(helper));
		parameters.put("egr_report_TotalWeight", articleList.getTotalWeight());
		parameters.put("egr_report_TotalVolume", articleList.getTotalVolume());
		parameters.put("egr_report_InvalidWeight", articleList.hasInvalidWeight());
		parameters.put("egr_report_InvalidVolume", articleList.hasInvalidVolume());
		parameters.put("egr_report_ArticleImages", new ImageUtil(helper));
		parameters.put("calculationScheme", helper.getExportRequest().calculationScheme);
		parameters.put("utils", new TemplateUtils(helper));
		parameters.put("templateOptions", helper.templateOptions);
		parameters.put("rootFolderData", getRootFolderData(helper));
		parameters.put("appData", getTemplateAppData(helper));
		parameters.put("ZERO_DECIMAL", BigDecimal.ZERO);
		parameters.put("sansSerif", "Open Sans,Noto Sans JP,Noto Sans KR,Noto Sans SC,Noto Sans TC,Noto Sans Arabic,Noto Sans Devanagari");
		
		// The same bundle is stored under two keys, so templates can use either name.
		I18nHelper bundle = helper.template.getResourceBundle(helper.locale);
		parameters.put("REPORT_RESOURCE_BUNDLE", bundle);
		parameters.put("i18n", bundle);
		
		// Project parameters are added after the fixed entries above and replace any entry with
		// the same key.
		parameters.putAll(getProjectParameters(helper, articleList));
		
		if (helper.getExportRequest().data != null) {
			// Request data is merged last, so a key sent in the request replaces any computed
			// parameter with that name.
			parameters.putAll(helper.getExportRequest().data);
		}
		
		return parameters;
	}
	
	/**
	 * @param helper
	 * @param articleList 
	 * @return parameters 
	 * 
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Map<String, Object> getProjectParameters(ReportHelper helper, ArticleList articleList) throws InvalidUnicodeIdentifierException, NameNotFoundException, InconsistentStateException {
		Map<String, Object> parameters = new HashMap<>();
		
		// Always wrapped in a present Optional, unlike the address entries, which may be empty.
		parameters.put("egr_report_ProjectData",Optional.of(new ProjectData(helper.project, LanguageTag.getInstance(helper.locale), helper.templateOptions)));
		
		// add addresses (shipping & billing)
		Collection<IAddress> addresses = helper.project.getProjectSettings().getAddresses();
		// Each address type gets an entry even when no address matches or the type is hidden, in
		// which case its Optional is empty.
		AddressType.getValues().forEach(addrType -> {
			Optional<Address> address;
			if (isValidAddress(addrType, helper.templateOptions)) {
				// When several addresses share a type, only the first in the project settings
				// collection is used.
				address = addresses.stream().filter(addr -> addrType.equals(addr.getAddressType())).findFirst()
						.map(addr -> new Address(addr, helper));
			} else {
				address = Optional.empty();
			}
			// The type name is the join delimiter, so for a type whose name() is ShipTo the key is
			// egr_report_ShipToAddress.
			parameters.put(String.join(addrType.name(), "egr_report_","Address"), address);
		});
			
		// add document calculation
		Optional<IDocumentCalculation> calculation = helper.getCalculation();
		String currencyCode;
		Prices prices;
		Prices rootPrices;
		List<CalculationLine> headerDiscounts;
		List<CalculationLine> taxes;
		List<CalculationLine> taxesSansEco;
		List<CalculationLine> ecoTaxes;
		List<CalculationLine> rootLines;
		List<CalculationLine> allLines;
		// The three optional totals stay empty unless a calculation exists and at least one
		// article is an optional position.
		Optional<CalculationLine> optionalTotal = Optional.empty();
		Optional<CalculationLine> optionalWithNetTotal = Optional.empty();
		Optional<CalculationLine> optionalFinalTotal = Optional.empty();
		
		// add vat abbreviation to parameters
		String vatAbbr = getVatAbbreviation(helper);
		// Falls back to the literal VAT when no tax type exists or resolving it failed.
		if (vatAbbr == null) {
			vatAbbr = "VAT";
		}
		
		if (calculation.isPresent()) {
			CalculationUtil calculationUtil = new CalculationUtil(helper);
			currencyCode = calculation.get().getDocumentCurrency().getCurrencyCode();
			prices = new Prices(calculation.get(), calculation.get(), helper.sessionLocale, false);
			// Header discounts are calculated only when the template options ask for them;
			// otherwise the list is empty.
			if (helper.templateOptions.isShowHeaderDiscounts()) {
				headerDiscounts = calculationUtil.getHeaderDiscounts(calculation.get());
			} else {
				headerDiscounts = Collections.emptyList();
			}
			ecoTaxes = calculationUtil.getEcoTaxes(calculation.get());
			// The boolean passed to getTaxes picks between tax lines that include or exclude eco
			// taxes; with taxes hidden, taxes still carries the eco taxes and taxesSansEco is
			// empty.
			if (helper.templateOptions.isShowTaxes()) {
				taxes = calculationUtil.getTaxes(calculation.get(), true);
				taxesSansEco = calculationUtil.getTaxes(calculation.get(), false);
			} else {
				taxes = ecoTaxes;
				taxesSansEco = Collections.emptyList();
			}
			allLines = calculationUtil.getAllLines(calculation.get());

			DispRef<? extends ICalculation> rootCalculation = null;
			try {
				// A root proxy id stored in the project's reporter app data takes precedence; the
				// basket's top folder is the fallback.
				BItemId rootItemId = getRootProxyId(helper.projectData);
				if (rootItemId == null){
					rootItemId = helper.basket.getTopFolderId();
				}
				
				// With an active view the root total comes from the view item, otherwise from the
				// basket item directly.
				IBasketView view = helper.getView().orElse(null);
				if (view != null) {
					IBasketViewItem rootViewItem = view.getViewItem(rootItemId);
					rootCalculation = calculationUtil.initViewItemCalculation(rootViewItem);
				} else {
					IBasketItem rootItem = helper.basket.getItem(rootItemId);
					rootCalculation = calculationUtil.initItemCalculation(rootItem);
				}
				
				rootLines = calculationUtil.getAllLines(rootCalculation.get());
				// Root prices combine the document calculation with the root item's own
				// calculation.
				rootPrices = new Prices(calculation.get(), rootCalculation.get(), helper.sessionLocale, false);
			} catch (UnknownItemIdException | NameNotFoundException e) {
				// A root id that cannot be resolved is turned into an unchecked exception, which
				// leaves this method and any caller.
				throw new IllegalStateException("Failed to initialize root calculation!", e);
			} finally {
				if (rootCalculation != null) {
					// Disposed in finally, after rootLines and rootPrices have been read from it,
					// whether or not initialization succeeded.
					rootCalculation.dispose();
				}
			}

			// Optional positions are identified through the article list's view ids, not through
			// the basket items.
			List<VItemId> optionalItems = articleList.getArticles().stream()
					.filter(article -> article.getIsOptionalPosition())
					.map(article -> VItemId.fromString(article.getViewId()))
					.collect(Collectors.toList());
			
			if (!optionalItems.isEmpty()) {
				// Takes every non-folder article that is either optional or not inactive, so
				// optional positions plus active positions, giving a total that includes the
				// optional items.
				List<VItemId> optionalTotalItems = articleList.getArticles().stream()
						.filter(article -> !"Folder".equals(article.getItemType())
								&& (article.getIsOptionalPosition() || !article.getIsInactivePosition()))
						.map(article -> VItemId.fromString(article.getViewId()))
						.collect(Collectors.toList());
				
				DispRef<? extends ICalculation> optionalCalc = null;
				DispRef<? extends ICalculation> optionalTotalCalc = null;
				try {
					CalculationOptions options = new CalculationOptions();
					// Both calculations share these options; true is passed as the only setting.
					options.setCalculationOptions(true);
					
					optionalCalc = calculationUtil.initViewCalculation(optionalItems, options);
					optionalTotalCalc = calculationUtil.initViewCalculation(optionalTotalItems, options);
					// Each total is the first line of its tag, converted; a missing line leaves
					// the Optional empty.
					optionalTotal = CalculationLine.convert(optionalCalc.get().getLineByTag("NET_VALUE"), helper).findFirst();
					optionalWithNetTotal = CalculationLine.convert(optionalTotalCalc.get().getLineByTag("NET_VALUE"), helper).findFirst();
					optionalFinalTotal = CalculationLine.convert(optionalTotalCalc.get().getLineByTag("FINAL_VALUE"), helper).findFirst();
				} catch (InconsistentStateException | UnknownItemIdException | NameNotFoundException e) {
					throw new IllegalStateException("Failed to initialize optional calculation!", e);
				} finally {
					// Both calculations are disposed in finally once their lines have been read,
					// including when one of them failed to initialize.
					if (optionalCalc != null) {
						optionalCalc.dispose();
					}
					
					if (optionalTotalCalc != null) {
						optionalTotalCalc.dispose();
					}
				}
			}
			
		} else {
			// Without a calculation, every price entry still exists, as an empty string, an empty
			// Prices object or an empty list, so templates can read the keys without null checks.
			currencyCode = "";
			rootPrices = prices = new Prices();
			headerDiscounts = taxesSansEco = taxes = ecoTaxes = rootLines = allLines = Collections.emptyList();
		}

		parameters.put("egr_report_Currency", currencyCode);
		parameters.put("egr_report_Prices", prices);
		parameters.put("egr_report_HeaderDiscounts", headerDiscounts);
		parameters.put("egr_report_Taxes", taxes);
		parameters.put("egr_report_EcoTaxes", ecoTaxes);
		parameters.put("egr_report_TaxesSansEco", taxesSansEco);
		parameters.put("egr_report_DocumentCalculation", allLines);
		parameters.put("egr_report_RootPrices", rootPrices);
		parameters.put("egr_report_RootCalculation", rootLines);
		parameters.put("egr_report_OptionalTotal", optionalTotal);
		parameters.put("egr_report_OptionalWithNetTotal", optionalWithNetTotal);
		parameters.put("egr_report_OptionalFinalTotal", optionalFinalTotal);
		parameters.put("vatAbbr", vatAbbr);
		
		return parameters;
	}

	/**
	 * @param type
	 * @param options
	 * @return
	 */
	private static boolean isValidAddress(AddressType type, TemplateOptions options) {
		// ShipTo and BillTo are shown only when the matching template option is on; every other
		// address type is always accepted.
		if (AddressType.ShipTo.equals(type) || AddressType.BillTo.equals(type)) {
			return (AddressType.ShipTo.equals(type) && options.isShowShippingAddress()) || (AddressType.BillTo.equals(type) && options.isShowBillingAddress());
		}
		return true;
	}
	/**
	 * @param helper
	 */
	private static Map<String, String> getTemplateAppData(ReportHelper helper) {
		// A missing helper, template or template data yields an empty, immutable map rather than
		// null.
		if (helper == null || helper.template == null) {
			return Collections.emptyMap();
		}
		
		TemplateData templateData = helper.template.getTemplateData();
		if (templateData == null) {
			return Collections.emptyMap();
		}
		
		HashMap<String,String> appDataMap = new HashMap<>();
		
		for (TemplateAppData tempAppData : templateData.getAppDataList()) {
			// Invalid definitions and paths are reported as warnings and skipped, so one bad entry
			// does not drop the rest.
			if (!tempAppData.isValid()) {
				helper.supErrHandler.warn("template-invalid-appdata", "template", "Invalid template app data definition found!");
				continue;
			}
			
			// Only PROJECT-type app data is read here; entries of any other type are silently
			// skipped.
			if (tempAppData.getType() == AppDataType.PROJECT) {
				// Passing false here, unlike getRootProxyId's true, returns null for a missing
				// key, and that entry is then skipped.
				Element el = helper.project.getProjectSettings().getAppData(tempAppData.getKey(), false);
				if (el == null) {
					continue;
				}
				AppDataAccess ada = new AppDataAccess();
				for (AppDataPath path : tempAppData.getPaths()) {
					if (!path.isValid()) {
						helper.supErrHandler.warn("template-invalid-appdata", "template", "Invalid template app data path found!");
						continue;
					}
					
					try {
						String value = ada.get(el, path.getPath());
						// Blank values are left out, so a template sees a missing key rather than
						// an empty string.
						if (StringUtils.isBlank(value)) {
							continue;
						}
						
						// Values are keyed by path id; two paths with the same id keep the value
						// read last.
						appDataMap.put(path.getId(), value);
					} catch (RuntimeException | ParseException ex) {
						// A failed lookup is logged with the key and path and does not stop the
						// remaining paths.
						helper.supErrHandler.err("template-invalid-appdata", "template", ex, "Failed to get appdata defined in template; key: %s, path: %s", tempAppData.getKey(), path.getPath());
					}
				}
			}
		}
		
		return appDataMap;
	}
	
	/**
	 * @param helper
	 * @return
	 */
	private static String getVatAbbreviation(ExportHelper helper) {
		
		IBasketConfig basketConfig;
		ITaxScheme taxScheme;
		List<? extends ITaxType> taxTypes;
		ITaxType taxType;
		String taxTypeAbbr;

		try {
			// A basket that is not an IBasketConfig throws ClassCastException, which the
			// RuntimeException handler below turns into a warning and a null result.
			basketConfig = (IBasketConfig) helper.basket;
			taxScheme = basketConfig.getTaxConfiguration().getCurrentTaxScheme();
			taxTypes = taxScheme.getTaxTypes();
			if (taxTypes == null || taxTypes.isEmpty()) {
				return null;
			}
		
			// choose the first tax type
			taxType = taxTypes.get(0);
			// The abbreviation is looked up in the product data languages; the tax type id is used
			// when it is blank.
			taxTypeAbbr = taxType.getAbbreviation(helper.productDataLanguages);
			if (StringUtils.isBlank(taxTypeAbbr)) {
				taxTypeAbbr = taxType.getId();
			}
			
			return taxTypeAbbr;
			
		} catch (RuntimeException ex) {
			helper.supErrHandler.warn("calculation-tax-error", "calculation", ex, "Failed to resolve tax type and abbreviation!");
		}
		
		return null;
	}

	/**
	 * @param projectSettings 
	 * @return
	 */
	private static BItemId getRootProxyId(IProjectSettings projectSettings) {
		BItemId bId = null;
		try {
			// A blank stored value returns null early; an id that fails to parse also ends with
			// null, since bId is still unset when the exception is caught.
			Element projEl = projectSettings.getAppData("reporter", true);
			AppDataAccess ada = new AppDataAccess();
			String proxyIdString = ada.get(projEl, "rootProxyId");
			if (StringUtils.isBlank(proxyIdString)) {
				return null;
			}
			 bId  = BItemId.fromString(proxyIdString);
		} catch (IllegalArgumentException | ParseException ex) {
		}
		return bId;
	}

	/**
	 * @param helper
	 */
	private static FolderData getRootFolderData(ReportHelper helper) {
		try {
			// The tree is built from the project manager's current project, not from
			// helper.project.
			IProject project = helper.projectManager.getCurrentProject();
			IBasket basket = project.getBasket();
			BItemId rootId = basket.getTopFolderId();
			// A missing top folder, a root that cannot be resolved or any runtime failure yields
			// null; exceptions are logged only at debug level.
			if (rootId == null) {
				return null;
			}

			IBasketItem root = basket.getItem(rootId);
			if (root == null) {
				return null;
			}

			// The price scheme name is passed down so that inactive or optional articles can be
			// left out of the tree.
			return createFolderData(root, helper.productDataLanguages, helper.ppName);
		} catch (RuntimeException | UnknownItemIdException ex) {
			ReporterPlugin.LOG.debug(ex);
			return null;
		}
	}

	/**
	 * @param folder
	 * @param lang
	 * @param ppName
	 * @return
	 */
	private static FolderData createFolderData(IBasketItem folder, LanguageList lang, String ppName) {
		List<FolderData> folders = new ArrayList<>();
		List<ItemData> itemData = new ArrayList<>();

		// A folder without children still produces a FolderData, with empty folder and item lists.
		List<? extends IBasketItem> children = folder.getChildren();
		if (children == null || children.isEmpty()) {
			return new FolderData(folder.getItemId().getId().toString(), getLabel(folder, lang), folders, itemData);
		}

		children.forEach(child -> {
			// Set articles are treated as folders and recursed into, so their parts appear nested
			// under them; child types other than folders, set articles and articles are ignored.
			if (child instanceof IFolderItem || child instanceof ISetArticleItem) {
				folders.add(createFolderData(child, lang, ppName));
			} else if (child instanceof IBasketArticleItem) {
				IBasketArticleItem basketArticle = (IBasketArticleItem) child;
				// Only main article items that are neither inactive nor optional in the named
				// price scheme become item entries.
				if (basketArticle.isMainArticleItem() && !isInactiveFolderItem(basketArticle, ppName)) {
					itemData.add(createItemData(basketArticle));
				}
			}
		});

		return new FolderData(folder.getItemId().getId().toString(), getLabel(folder, lang), folders, itemData);
	}

	/**
	 * @param basketArticle
	 * @param ppName
	 * @return
	 */
	private static boolean isInactiveFolderItem(IBasketArticleItem basketArticle, String ppName) {
		try {
			// A set part counts as inactive when its set is inactive or optional, even if the
			// part's own state is active.
			if (basketArticle.isSetArticlePart()) {
				IBasketItem bSetItem = basketArticle.getBasket().getItem(basketArticle.getSetArticleId());
				if (bSetItem instanceof ISetArticleItem) {
					ISetArticleItem setItem = (ISetArticleItem) bSetItem;
					IInactivePositionState setPosState = setItem.getInactivePositionState();
					if (setPosState.isInactivePosition(ppName) || setPosState.isOptionalPosition(ppName)) {
						return true;
					}
				}
			}

			IInactivePositionState posState = basketArticle.getInactivePositionState();
			return posState.isInactivePosition(ppName) || posState.isOptionalPosition(ppName);
		} catch (RuntimeException | InconsistentStateException | UnknownItemIdException ex) {
			// Any failure counts as active, so the article stays in the tree.
			return false;
		}
	}

	/**
	 * @param item
	 * @return
	 */
	private static ItemData createItemData(IBasketArticleItem item) {
		try {
			BigDecimal quantity = BigDecimal.ZERO;
			Decimal64 quant64 = item.getQuantity();
			// A null or NaN quantity gives zero rather than an error.
			if (quant64 != null && !quant64.isNaN()) {
				if (item.isSetArticlePart()) {
					IBasketItem setBasketItem = item.getBasket().getItem(item.getSetArticleId());
					if (setBasketItem instanceof ISetArticleItem) {
						ISetArticleItem setItem = (ISetArticleItem) setBasketItem;
						Decimal64 setQuantity = setItem.getQuantity();
						if (setQuantity != null && !setQuantity.isNaN()) {
							// Set parts are scaled by the set quantity: 2 per set times 3 sets
							// gives 6; a null or NaN set quantity leaves the part quantity
							// unchanged.
							quant64 = quant64.multiply(setQuantity);
						}
					}
				}

				quantity = quant64.bigDecimalValue();
			}
			return new ItemData(item.getItemId().getId().toString(), quantity);
		} catch (UnknownItemIdException | InconsistentStateException e) {
			// Lookup failures are rethrown unchecked; getRootFolderData catches them and returns
			// null for the whole tree.
			throw new IllegalArgumentException("Failed to get item quantity!", e);
		}
	}

	/**
	 * @param item
	 * @param lang
	 * @return
	 */
	private static String getLabel(IBasketItem item, LanguageList lang) {
		if (item == null) {
			return "";
		}

		// Folders take their name and other items their label, both as plain text; a null item or
		// text gives an empty string.
		if (item instanceof IFolderItem) {
			IFolderItem folder = (IFolderItem) item;
			PMLText pmlText = folder.getName(lang);
			return pmlText != null ? pmlText.toPlainString() : "";
		}

		PMLText pmlText = item.getLabel(lang);
		return pmlText != null ? pmlText.toPlainString() : "";
	}
}
