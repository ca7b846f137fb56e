/*
 * Holds a message as a resource bundle base name, the name of an enum key and format arguments,
 * and renders the text only when asked. Rendering finds the bundle for a locale through a static
 * cache shared by all instances and keyed by base name and locale, which loads each bundle once
 * and falls back to English when the requested locale has none. The key's pattern is then filled
 * with the arguments using SLF4J's {} placeholder formatting, and getMessage and toString both
 * return the English text.
 */
package com.huawei.hadoop.om.common.exceptions;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.Serializable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

@XmlRootElement(name = "localizableMessage")
@XmlAccessorType(XmlAccessType.FIELD)
public class LocalizableMessage implements Serializable {

    public static final String DEFAULT_OM_MESSAGES_RESOURCEBUNDLE = "ommessages";

    private static final Logger LOG = LoggerFactory.getLogger(LocalizableMessage.class); 

    private static final long serialVersionUID = -6008376937532207755L;
    
    @XmlElement(name = "localizationKey")
    private String localizationKey;
    
    @XmlElement(name = "arguments")
    private Object[] arguments;
    
    @XmlElement(name = "baseName")
    private String baseName;
    
    /**
     * Built in the static initializer with no size bound or expiry, so each base name and locale
     * pair is loaded once and then reused.
     */
    private static LoadingCache<LocalizationContext, ResourceBundle> resourceBundlesCache;

    static {
    	initializeCache();
    }

	private static void initializeCache() {
		resourceBundlesCache = CacheBuilder.newBuilder().build(new CacheLoader<LocalizationContext, ResourceBundle>() {

            @Override
            public ResourceBundle load(LocalizationContext localizationContext) throws Exception {
                final String baseName = localizationContext.getBaseName();
                final Locale locale = localizationContext.getLocale();
                LOG.info("loading resource bundle with base name {} and locale {}", baseName, locale);
                ResourceBundle resourceBundle;
                try {
                    // If no bundle exists for this locale the English one is loaded instead; if
                    // that is missing too, the exception leaves load and nothing is cached for
                    // this key.
                    resourceBundle = ResourceBundle.getBundle(baseName, locale);
                } catch (MissingResourceException e) {
                    LOG.warn("Unable to find resource bundle with base name {} and locale {} loading {} locale", baseName, locale, Locale.ENGLISH);
                    resourceBundle = ResourceBundle.getBundle(baseName, Locale.ENGLISH);
                }

                return resourceBundle;
            }

        });
	}
	
	public static LocalizableMessage newLocalizableMessage(Enum<?> localizationKey)
    {
        return new LocalizableMessage(localizationKey);
    }
	
    public static LocalizableMessage newLocalizableMessage(Enum<?> localizationKey, Object... arguments)
    {
        return new LocalizableMessage(localizationKey, arguments);
    }

    /**
     * No-argument form for JAXB unmarshalling; all three fields stay null until the unmarshaller
     * fills them.
     */
    public LocalizableMessage()
    {

    }
    
    public LocalizableMessage(Enum<?> localizationKey)
    {
        this(localizationKey, new Object[0]);
    }

    public LocalizableMessage(Enum<?> localizationKey, Object... arguments)
    {
        this(DEFAULT_OM_MESSAGES_RESOURCEBUNDLE, localizationKey, arguments);
    }

    public LocalizableMessage(String baseName, Enum<?> localizationKey)
    {
        this(baseName, localizationKey, new Object[0]);
    }

    public LocalizableMessage(String baseName, Enum<?> localizationKey, Object... arguments)
    {
        Preconditions.checkNotNull(baseName);
        Preconditions.checkNotNull(localizationKey);

        this.baseName = baseName;
        // Only the constant's name is kept, and it is the key read from the bundle, so constants
        // of different enum types with the same name read the same entry.
        this.localizationKey = localizationKey.name();
        this.arguments = arguments;
    }

    public String getLocalizedMessage()
    {
        return getLocalizedMessage(Locale.ENGLISH);
    }

    public String getLocalizedMessage(Locale locale)
    {
        ResourceBundle resourceBundle = null;
        try {
			// A fresh key is built per call; an equal base name and locale find the bundle already
			// cached. If this lookup throws ExecutionException, one retry with English follows.
			resourceBundle = resourceBundlesCache.get(new LocalizationContext(baseName, locale));
		} catch (ExecutionException e) {
			LOG.warn("Error while getting localized message for baseName {} and locale {}", baseName, locale);
			try {
				resourceBundle = resourceBundlesCache.get(new LocalizationContext(baseName, Locale.ENGLISH));
			} catch (ExecutionException e1) {
				LOG.warn("Error while getting localized message for baseName {} and locale {}", baseName, Locale.ENGLISH);
			}
		}
        // Null here means both lookups failed, which this turns into a NullPointerException.
        Preconditions.checkNotNull(resourceBundle);

        String localizableMessage = resourceBundle.getString(localizationKey);
        Preconditions.checkNotNull(localizableMessage);
        // Arguments fill {} placeholders left to right: pattern "Disk {} is {}% full" with "sda"
        // and 90 gives "Disk sda is 90% full"; placeholders without an argument stay as {}.
        return MessageFormatter.arrayFormat(localizableMessage, arguments).getMessage();
    }

    public String getMessage()
    {
        return getLocalizedMessage();
    }

    /**
     * Cache key pairing base name and locale; as an inner class each key also refers to the
     * message that built it, but that reference plays no part in equality or hashing.
     */
    private class LocalizationContext {

        private String baseName;
        private Locale locale;

        public String getBaseName() {
            return baseName;
        }

        public Locale getLocale() {
            return locale;
        }

        public LocalizationContext(String baseName, Locale locale) {
            this.baseName = baseName;
            this.locale = locale;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            LocalizationContext other = (LocalizationContext) obj;
            // Keys match when base name and locale are equal, whichever message made them.
            if (baseName == null) {
                if (other.baseName != null)
                    return false;
            } else if (!baseName.equals(other.baseName))
                return false;
            if (locale == null) {
                if (other.locale != null)
                    return false;
            } else if (!locale.equals(other.locale))
                return false;
            return true;
        }

        private LocalizableMessage getOuterType() {
            return LocalizableMessage.this;
        }

        @Override
        public int hashCode() {
            // With both fields null this yields 961.
            final int prime = 31;
            int result = 1;
            // With base name hash b and locale hash l the result is 31 * (31 + b) + l.
            result = prime * result + ((baseName == null) ? 0 : baseName.hashCode());
            result = prime * result + ((locale == null) ? 0 : locale.hashCode());
            return result;
        }

    }
    
    /**
     * Renders the English text on every call, so a missing bundle or key makes toString throw.
     */
    @Override
    public String toString()
    {
        return getMessage();
    }
}
