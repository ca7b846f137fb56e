/*
 * A servlet filter built on Hadoop's AuthenticationFilter that restricts non-browser requests by
 * client address. init reads hadoop.spnego.allowed.ips into a list of prefix patterns, falling
 * back to matching every address when none are given. In doFilter, requests whose User-Agent
 * starts with "Mozilla" go on without the check. Any other request must match a pattern or a
 * ServletException is thrown. /jmx requests are forwarded by the request dispatcher, and the rest
 * are marked with skipPrivateFilters and passed down the chain.
 */
package com.huawei.hadoop.datasight;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.security.authentication.server.AuthenticationFilter;

public class SpnegoFilter extends AuthenticationFilter
{
    private static final Log LOG = LogFactory.getLog(SpnegoFilter.class.getName());
    /**
     * Filled once in init and only read afterwards; each pattern must match the whole remote
     * address.
     */
    private ArrayList<Pattern> pattern = new ArrayList<Pattern>();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
        // The superclass is initialized first, and it reads its settings through getConfiguration
        // below.
        super.init(filterConfig);
        
        String[] split = null;
        String allowedHosts = filterConfig.getInitParameter("hadoop.spnego.allowed.ips");

       
        if (null !=  allowedHosts && !allowedHosts.isEmpty())
        {
            // StringUtils.split treats adjacent commas as one, so empty entries are dropped.
            split = StringUtils.split(allowedHosts, ',');
        }
        if (null != split && split.length > 0)
        {

            for (String s : split)
            {
                String regex = StringUtils.trim(s);
                if (null != regex && !regex.isEmpty())
                {
                    Pattern p = Pattern.compile(regex+".*");
                    pattern.add(p);
                }
            }
        }
        
        // No allowed hosts configured: accept every address
        if (pattern.size() == 0)
        {
            // Also covers a value made only of commas or spaces, which yields no patterns.
            Pattern p = Pattern.compile(".*");
            pattern.add(p);
        }
        
    }
    
    @Override
    public void destroy()
    {
        super.destroy();
    }

    @Override
    protected Properties getConfiguration(String configPrefix, FilterConfig filterConfig)
    {

        Properties props = new Properties();
        // configPrefix is not used here; only these four init parameters are copied, each under
        // its bare name, and any that are absent are left out.
        for (String name : new String[] {"type", "token.validity", "kerberos.keytab", "kerberos.principal"})
        {
            if (filterConfig.getInitParameter(name) != null)
            {
                props.setProperty(name, filterConfig.getInitParameter(name));
            }
        }
        return props;
    }
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException,
            ServletException
    {
        HttpServletRequest hsreq = (HttpServletRequest) request;
        if (LOG.isDebugEnabled())
        {
            LOG.debug("SpnegoFilter User-Agent: " + hsreq.getHeader("User-Agent"));
            LOG.debug("SpnegoFilter ServletPath: " + hsreq.getServletPath());
            LOG.debug("SpnegoFilter PathInfo: " + hsreq.getPathInfo());
        }
        
        String userAgent = hsreq.getHeader("User-Agent");
        if (userAgent != null && userAgent.startsWith("Mozilla"))
        {
            filterChain.doFilter(request, response);
            return;
        }
        String servletPath = hsreq.getServletPath();
        String remoteAddr = hsreq.getRemoteAddr();
        Boolean matched = false;
        
        for (Pattern p : pattern)
        {
            // matches() tests the whole address, so only the appended ".*" makes a pattern work as
            // a prefix.
            if (p.matcher(remoteAddr).matches())
            {
                matched = true;
                break;
            }
        }
        if (!matched)
        {
            // The filter writes nothing to the response; the exception goes back to the container.
            throw new ServletException("User not authorized to access the resource");
        }
        if ("/jmx".equals(servletPath))
        {
            // /jmx is forwarded to its own path, and the rest of this chain is not run for it.
            request.getRequestDispatcher(servletPath).forward(request, response );
            return ;
        }
        // Every other request that passes the address check gets this attribute set to "true"
        // before it continues.
        hsreq.setAttribute("skipPrivateFilters", 
                    "true");
        filterChain.doFilter(request, response);
    }
}
