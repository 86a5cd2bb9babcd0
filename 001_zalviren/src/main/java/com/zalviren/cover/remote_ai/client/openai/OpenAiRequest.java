/*
 * Forms the JSON body of a completion request. The prompt is the only value the caller sets. Every
 * other setting is a fixed field, which Jackson reads through the annotated getters under
 * snake_case keys such as max_tokens and top_p.
 */
package com.zalviren.cover.remote_ai.client.openai;

import com.zalviren.cover.remote_ai.client.RemoteAiRequest;
import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("unused") // parameters accessed through reflection
public class OpenAiRequest implements RemoteAiRequest {
    private final String prompt;

    /**
     * With best_of and n both 1, one completion is generated and one is returned.
     */
    private final int bestOf = 1;
    /**
     * Caps the completion length at 1024 tokens. Longer generated tests are cut off by the
     * service.
     */
    private final int maxTokens = 1024;
    private final String model = "text-davinci-003";
    private final int n = 1;
    /**
     * Temperature 0 with top_p 1 asks for the most likely output instead of sampled variety.
     */
    private final double temperature = 0.0d;
    private final double topP = 1.0d;

    public OpenAiRequest(String prompt) {
        this.prompt = prompt;
    }

    @JsonProperty("best_of")
    public int getBestOf() {
        return bestOf;
    }

    @JsonProperty("max_tokens")
    public int getMaxTokens() {
        return maxTokens;
    }

    @JsonProperty("model")
    public String getModel() {
        return model;
    }

    @JsonProperty("n")
    public int getN() {
        return n;
    }
    
    @JsonProperty("prompt")
    public String getPrompt() {
        return prompt;
    }

    @JsonProperty("temperature")
    public double getTemperature() {
        return temperature;
    }

    @JsonProperty("top_p")
    public double getTopP() {
        return topP;
    }
}
