/*
 * Turns an OIDC profile JSON object into a login evaluation result. Each claim becomes an
 * attribute info, tagged when it matches a username attribute kind or a configured custom username
 * claim. A user recipe of username, display name and email is then built from the configured claim
 * names and passed to the inherited evaluateResult. Missing inputs and evaluation failures come
 * back as a result carrying an error message rather than as exceptions. findOidcGroups separately
 * gathers group names from array claims.
 */
package org.obredor.atlaskerb.identityproviders.oidc.evaluation;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;

import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.AttributeInfo;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluator;
import org.obredor.atlaskerb.identityproviders.UserProperty;
import org.obredor.atlaskerb.identityproviders.UserRecipe;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OidcResponseEvaluator extends ResponseEvaluator {

	private final Logger log = LoggerFactory.getLogger(OidcResponseEvaluator.class);

	/**
	 * The host application instance is fetched once from the factory and handed to the base
	 * evaluator along with the user services.
	 */
	@Inject
	public OidcResponseEvaluator(@ComponentImport UserManager userManager, HostAppFactory hostAppFactory, UserLookupService userLookupService) {
		super(userManager, userLookupService, hostAppFactory.getInstance());
	}



	/**
	 * Yields one entry per profile key except id_token, in the JSONObject's key order. Values are
	 * rendered with toString, so nested objects and arrays show up as JSON text.
	 */
	public List<AttributeInfo> getAttributeInfos(JSONObject profileJson, List<Pair<UsernameAttribute, String>> usernameAttributePriority) {
		List<AttributeInfo> attributeInfos = new ArrayList<>();
		for (String key : profileJson.keySet()) {
			try {

				// Following keys should not be displayed
				if (key.equals("id_token")) {
					continue;
				}

				// Username attribute
				else if (isUsernameAttribute(key)) {
					// The key is upper-cased to look up its constant. Because this check runs
					// before the custom check, a key that is also listed as a custom attribute
					// gets the standard constant.
					attributeInfos.add(new AttributeInfo(key, profileJson.get(key).toString(), UsernameAttribute.valueOf(key.toUpperCase())));
				}

				// Custom username attribute
				else if (isCustomUsernameAttribute(usernameAttributePriority, key)) {
					attributeInfos.add(new AttributeInfo(key, profileJson.get(key).toString(),UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME));
				}
				// Generic oidc field
				else{
					attributeInfos.add(new AttributeInfo(key, profileJson.get(key).toString()));
				}
			}
			catch (Exception e) {
				// Any classification failure, such as valueOf rejecting the upper-cased key, still
				// records the key as an untagged entry instead of dropping it.
				log.error("Analysis of username attribute claim failed. Adding generic attribute", e);
				attributeInfos.add(new AttributeInfo(key, profileJson.get(key).toString()));
			}
		}
		return attributeInfos;
	}



	/**
	 * Returns true only for a CUSTOM_SAML_ATTRIBUTE_NAME entry naming exactly this key; unlike
	 * isUsernameAttribute, this comparison is case-sensitive.
	 */
	private static boolean isCustomUsernameAttribute(List<Pair<UsernameAttribute, String>> usernameAttributePriority, String key) {
		for (Pair<UsernameAttribute, String> pair : usernameAttributePriority) {
			if (pair.getLeft() == UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME && StringUtils.equals(pair.getRight(), key)) {
				return true;
			}
		}
		return false;
	}



	private static boolean isUsernameAttribute(String key) {
		for (UsernameAttribute attribute : UsernameAttribute.values()) {
			if (StringUtils.equalsIgnoreCase(attribute.name(), key)) {
				return true;
			}
		}
		return false;
	}

	public OidcResponseEvaluationResult evaluate(OidcIdpConfiguration idpConfiguration,
												  JSONObject profile,
												  List<Pair<UsernameAttribute, String>> usernameAttributePriority,
												  String nameAttribute,
												  String givenNameAttribute,
												  String surnameAttribute,
												  IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping,
												  String emailAttribute,
												  boolean addDefaultGroups) {
		List<AttributeInfo> attributeInfos = getAttributeInfos(profile, usernameAttributePriority);
		OidcResponseEvaluationResult result = new OidcResponseEvaluationResult(idpConfiguration, attributeInfos, usernameAttributePriority, nameAttributeMapping);


		String nameAttributes = "";
		// Both claim names are joined with a comma for mergeNameAttributes to split later, e.g.
		// "given_name" and "family_name" become "given_name, family_name". If neither is set the
		// string stays empty, which still produces a name property with an empty value.
		if (IdpConfManager.NAME_ATTRIBUTE_MAPPING.FIRST_AND_LAST_NAME.equals(nameAttributeMapping)) {
			if (givenNameAttribute!=null && surnameAttribute!= null) {
				nameAttributes = givenNameAttribute + ", " + surnameAttribute;
			}
			else if (surnameAttribute!= null) {
				nameAttributes = surnameAttribute;
			}
			else if (givenNameAttribute != null) {
				nameAttributes = givenNameAttribute;
			}
		}
		else {
			// In any other mapping the single name claim is used as is; if it is null, no name
			// property is built.
			nameAttributes = nameAttribute;
		}

		Either<String, UserRecipe> maybeUserRecipe = findUserRecipe(profile, result, nameAttributes, emailAttribute);
		// The attribute infos are kept in the error result, so the profile's claims remain
		// available alongside the message.
		if(maybeUserRecipe.isLeft()){
			return OidcResponseEvaluationResult.Builder
					.of(result)
					.setErrorMessage(maybeUserRecipe.getLeft())
					.build();
		}

		// The generic evaluation result is cast back to the OIDC type. A failure in either
		// evaluation or the cast is logged and replaced by a copy of the result with the same
		// error message.
		return evaluateResult(idpConfiguration, result, maybeUserRecipe.get(), addDefaultGroups)
				.mapTry(OidcResponseEvaluationResult.class::cast)
				.onFailure(t -> log.warn(ErrorUtils.createErrorMessage("KSSO-YU1EL3NDA9", "Failed to complete response evaluation"), t))
				.getOrElse(OidcResponseEvaluationResult.Builder
						.of(result)
						.setErrorMessage(ErrorUtils.createErrorMessage("KSSO-YU1EL3NDA9", "Failed to complete response evaluation"))
						.build());
	}


	private Either<String, UserRecipe> findUserRecipe(JSONObject profileJson, OidcResponseEvaluationResult result, String nameAttribute, String emailAttribute) {

		// These guards return errors before any claim is read, so the code below may assume both
		// arguments are non-null.
		if(Option.of(result).isEmpty())
			return Either.left(ErrorUtils.createErrorMessage("KSSO-WO2FBW6GQS", "Could not find response evaluation result."));
		if(Option.of(profileJson).isEmpty())
			return Either.left(ErrorUtils.createErrorMessage("KSSO-Y86V7LN2MP", "Invalid JSON while searching for user recipe."));

		Option<AttributeInfo> maybeConfiguredAttributeInfo = Option.of(result.getConfiguredUsernameAttributeInfo());
		String searchedUsername = result.getSearchedUsername();

		if(maybeConfiguredAttributeInfo.isEmpty())
			return Either.left(ErrorUtils.createErrorMessage("KSSO-DI9HFISO0R", "Failed to find configured username attribute."));
		// The username is keyed by the configured attribute's id, but its value is the username
		// the result already searched for, not read from the profile here.
		UserProperty username = maybeConfiguredAttributeInfo
				.map(attributeInfo -> new UserProperty(attributeInfo.getId(), searchedUsername))
				.get();

		UserProperty name = null;
		if (nameAttribute != null) {
			name = new UserProperty(nameAttribute, mergeNameAttributes(profileJson, nameAttribute));
		}

		UserProperty email = null;
		// The email claim is used only when the attribute is configured and present in the
		// profile, and is not an empty array.
		if (StringUtils.isNotBlank(emailAttribute) && profileJson.has(emailAttribute) && profileJson.get(emailAttribute) != null) {
			// When the claim resolves to null, for example an empty email array, email stays null
			// and the recipe is built without it.
			email = Option.of(getFirstInJSONArrayIfKeyContainsEmail(profileJson, emailAttribute))
					.map(value -> new UserProperty(emailAttribute, value)).getOrNull();
		}

		return Either.right(new UserRecipe(username, name, email));
	}

	/**
	 * Splits the comma list, trims each name and keeps claims whose values are non-blank strings,
	 * joining them with single spaces. For example, "given_name, family_name" with values "Ada"
	 * and "Lovelace" gives "Ada Lovelace"; if no claim qualifies, the result is "".
	 */
	static String mergeNameAttributes(JSONObject profileJson, String nameAttribute) {
		String[] nameAttributes = StringUtils.split(nameAttribute, ",");

		return io.vavr.collection.List.of(nameAttributes)
				.filter(StringUtils::isNotBlank)
				.map(StringUtils::trim)
				.filter(attribute -> profileJson.has(attribute) && profileJson.get(attribute) != null)
				.filter(attribute -> profileJson.get(attribute) instanceof String)
				.map(attribute -> profileJson.get(attribute).toString())
				.filter(StringUtils::isNotBlank)
				.intersperse(" ")
				.foldLeft("", String::concat);
	}

	private static String getFirstInJSONArrayIfKeyContainsEmail(JSONObject profileJson, String key) {

		Object value = profileJson.get(key);

		// Only keys containing "email" in any case are unwrapped to their first element, null for
		// an empty array. Arrays under other keys come back as their full JSON text.
		if (StringUtils.containsIgnoreCase(key, "email") && value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			value = array.opt(0);
		}
		return value == null ? null : value.toString();
	}

	/**
	 * Returns the union of all listed array claims as strings; the HashSet drops duplicates across
	 * claims. An empty parameter set gives an empty result.
	 */
	public Set<String> findOidcGroups(JSONObject profileJson, Set<String> groupsParameters) {
		Set<String> result = new HashSet<>();
		for (String param : groupsParameters) {
			try {
				// getJSONArray throws JSONException when the claim is absent or not an array. The
				// catch below then skips that parameter silently, keeping groups already collected
				// from others.
				List<Object> groups = profileJson.getJSONArray(param).toList();
				for (Object group : groups) {
					result.add(group.toString());
				}
			}
			catch (JSONException ignored) {
			}
		}
		return result;
	}

}
