package bsh.servlet;

import bsh.EvalError;
import bsh.Interpreter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * A servlet which provides scripting (using beanshell) to HttpServlets.
 * 
 */
public class SpringAwareBshServlet extends BshServlet {

	private static final long serialVersionUID = 1L;

	private static final String INIT_PATH = "/WEB-INF/init.bsh";

	/** System.out and System.err are the JVM's: one request at a time redirects them. */
	private static final Lock REDIRECT_LOCK = new ReentrantLock();

	private final Log LOG = LogFactory.getLog(getClass());

	/**
	 * Constructor for SpringAwareBshServlet.
	 */
	public SpringAwareBshServlet() {
		super();
	}

	@Override
	public void init() throws ServletException {
		super.init();
		LOG.info("Will be looking for per-interpreter-instance init file at " + INIT_PATH);
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		super.doGet(request, response);
	}

	Object evalScript(final String script,
	        final StringBuffer output,
	        final boolean redirectOutput,
	        final HttpServletRequest request,
	        final HttpServletResponse response)
        throws EvalError {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Executing script: " + script);
		}

		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final PrintStream printStream = new PrintStream(buffer);

		final Interpreter interpreter = getInterpreter(request, response, printStream);
		Object result = null;

		/* Temporarily redirect output streams */
		if (redirectOutput) {
			REDIRECT_LOCK.lock();
		}
		final PrintStream originalOut = System.out;
		final PrintStream originalErr = System.err;
		if (redirectOutput) {
			System.setOut(printStream);
			System.setErr(printStream);
		}

		try {
			result = interpreter.eval(script);
		} finally {
			/* reset outputstream */
			if (redirectOutput) {
				System.setOut(originalOut);
				System.setErr(originalErr);
				REDIRECT_LOCK.unlock();
			}
		}

		printStream.flush();
		output.append(buffer.toString());

		return result;

	}

	/**
	 * Get a bsh.Interpreter instance, looking first in the HttpSession.
	 * 
	 */
	protected Interpreter getInterpreter(final HttpServletRequest req, final HttpServletResponse res, final PrintStream ps) throws EvalError {

		final HttpSession session = req.getSession(true);
		Interpreter bsh = (Interpreter) session.getAttribute(Interpreter.class.getName());
		if (bsh == null) {
			LOG.info("Creating new bsh.Interpreter");
			/*
			 * We pass in null for the input stream, a non-interactive
			 * interpreter writing out and err to the given stream
			 */
			bsh = new Interpreter(null, ps, ps, false);
			bsh.set("bsh.httpServletRequest", req);
			bsh.set("bsh.httpServletResponse", res);

			// Expose the Spring beans
			setAdditionalContext(bsh);

			InputStream init = getServletContext().getResourceAsStream(INIT_PATH);
			if (init != null) {
				LOG.debug(INIT_PATH + " found, evaluating");
				try {
					bsh.eval(new InputStreamReader(init));
				} finally {
					IOUtils.closeQuietly(init);
				}
			} else {
				LOG.debug(INIT_PATH + " was not found");
			}
			session.setAttribute(Interpreter.class.getName(), bsh);

		} else {
			LOG.debug("Got bsh.Interpreter from session");
			// the kept interpreter writes to this request's output and sees this request
			bsh.setOut(ps);
			bsh.setErr(ps);
			bsh.set("bsh.httpServletRequest", req);
			bsh.set("bsh.httpServletResponse", res);
		}
		return bsh;
	}

	/* Get all named beans from the app and parent contexts. */
	protected void setAdditionalContext(final Interpreter bsh) throws EvalError {

		ApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
		if (ctx == null) {
			return;
		}
		bsh.set("applicationContext", ctx);

		// Walk up parents
		while (ctx != null) {
			final ConfigurableApplicationContext cCtx = (ConfigurableApplicationContext) ctx;
			for (final String beanName : ctx.getBeanDefinitionNames()) {
				if (!cCtx.getBeanFactory().getBeanDefinition(beanName).isAbstract()) {
					// Replace illegal character as best we can
					bsh.set(beanName.replace('.', '_'), ctx.getBean(beanName));
				}
			}
			ctx = ctx.getParent();
		}

	}

}
