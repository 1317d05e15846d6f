/* Stand-in for the vendor's bot framework (com.zlabs.ziabb), which no registry serves: a plain flow engine. */
package com.zlabs.ziabb;

import com.zlabs.ziabb.builder.bot.iotypes.BotSlashCommand;
import com.zlabs.ziabb.builder.bot.iotypes.DynamicBotOptions;
import com.zlabs.ziabb.utils.BotException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A bot: walks each user through its flow. Entering a node checks its sections' "java"
 * conditions with the subroutine's nodeValidator (which may forward elsewhere), puts the user at
 * it and answers its sections as messages (text; "input" for single choices and free input;
 * dynamic sections from the {@link DynamicBotOptions}, which may forward elsewhere); a node that
 * asks nothing and has no validations goes on to its next node. An answer is kept in the node's
 * section variables and led on by the node's validations: "java" (the subroutine's reply for the
 * keyword, its "key" picking the next node or its "forward"), "nextnode", or a variable's value;
 * else the next node, else the fallback. "/name" runs a slash command.
 */
public class Bot {

    private static final int MAX_HOPS = 32;

    private final BotFlow flow;
    private final BotMemory memory;
    private final BotState state;
    private final BotHistory history = new BotHistory();
    private final Map<String, BotSubRoutine> subRoutines = new ConcurrentHashMap<>();
    private final List<BotSlashCommand> slashCommands = new ArrayList<>();
    private DynamicBotOptions dynaOptions;

    public Bot(JSONObject json, BotMemory memory, BotState state) {
        this.flow = new BotFlow(json);
        this.memory = memory;
        this.state = state;
        Object slash = json.opt("slash");
        JSONArray commands = slash instanceof JSONArray ? (JSONArray) slash
                : slash instanceof java.util.Collection ? new JSONArray((java.util.Collection<?>) slash) : new JSONArray();
        for (int i = 0; i < commands.length(); i++) {
            slashCommands.add(new BotSlashCommand(commands.getJSONObject(i)));
        }
    }

    public BotFlow getFlow() {
        return flow;
    }

    public BotMemory getMemory() {
        return memory;
    }

    public BotState getState() {
        return state;
    }

    public BotHistory getHistory() {
        return history;
    }

    public List<BotSlashCommand> getSlashCommands() {
        return slashCommands;
    }

    public void addSubRoutine(String name, BotSubRoutine subRoutine) {
        subRoutines.put(name, subRoutine);
    }

    public void setDynaOptions(DynamicBotOptions dynaOptions) {
        this.dynaOptions = dynaOptions;
    }

    /** Starts the user's conversation at the start node. */
    public JSONObject start(String userId) throws BotException {
        history.clear(userId);
        return enter(userId, key(flow.getStartNode()), new JSONArray());
    }

    /** Forgets the user's memory, node and answers. */
    public void clear(String userId) {
        Map<String, String> values = memory.load(userId);
        if (values != null) {
            values.clear();
        }
        state.setState(userId, "0");
        history.clear(userId);
    }

    /** Takes the user's answer at their node and moves on. */
    public JSONObject answer(String userId, String input) throws BotException {
        JSONArray messages = new JSONArray();
        String text = input == null ? "" : input.trim();
        if (text.startsWith("/")) {
            for (BotSlashCommand command : slashCommands) {
                if (command.getName().equalsIgnoreCase(text.substring(1))) {
                    JSONObject result = subRoutine(command.getSubRoutine()).slashCommand(memory, state, userId, input, command.getName(), command.getForward());
                    return enter(userId, key(result != null ? result.optString("forward", command.getForward()) : command.getForward()), messages);
                }
            }
        }
        String current = state.getState(userId);
        BotNode node = current == null ? null : flow.getBotNode(current);
        if (node == null) {
            return start(userId);
        }
        history.record(userId, node.getKey());
        JSONArray sections = node.getSections();
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            String variable = section.optString("variable");
            if (!variable.isEmpty()) {
                memory.save(userId, variable, optionId(section, text));
            }
        }
        String next = null;
        JSONArray validations = node.getValidations();
        for (int i = 0; i < validations.length() && next == null; i++) {
            JSONObject validation = validations.getJSONObject(i);
            String type = validation.optString("type");
            if ("java".equals(type)) {
                JSONObject reply = subRoutine(validation.optString("value")).reply(memory, state, userId, input, validation.optString("keyword"));
                addReply(messages, reply);
                if (reply != null && reply.has("forward")) {
                    next = key(reply.getString("forward"));
                } else if (reply != null && reply.has("key") && validation.optJSONObject("nextNode") != null
                        && validation.getJSONObject("nextNode").has(reply.getString("key"))) {
                    next = key(validation.getJSONObject("nextNode").getString(reply.getString("key")));
                }
            } else if ("nextnode".equals(type)) {
                next = key(validation.getString("success"));
            } else if (validation.has("variable")
                    && validation.optString("value").equals(memory.load(userId, validation.getString("variable")))) {
                next = key(validation.getString("success"));
            }
        }
        if (next == null && !node.getKey().equals(state.getState(userId))) {
            next = state.getState(userId);
        }
        if (next == null) {
            next = node.getNextNode() != null ? node.getNextNode() : node.getFallback();
        }
        return enter(userId, next, messages);
    }

    private JSONObject enter(String userId, String key, JSONArray messages) throws BotException {
        for (int hop = 0; key != null && hop < MAX_HOPS; hop++) {
            BotNode node = flow.getBotNode(key);
            if (node == null) {
                break;
            }
            String forward = checkConditions(userId, node);
            if (forward != null && !forward.equals(key)) {
                key = forward;
                continue;
            }
            state.setState(userId, key);
            JSONObject onward = new JSONObject();
            boolean asks = render(userId, node, messages, onward);
            if (onward.has("forward")) {
                key = key(onward.getString("forward"));
                continue;
            }
            if (asks || node.getValidations().length() > 0 || node.getNextNode() == null) {
                break;
            }
            key = node.getNextNode();
        }
        return new JSONObject().put("messages", messages).put("node_id", state.getState(userId));
    }

    /** Runs the "java" conditions of the node's sections; the node to go to instead, if any. */
    private String checkConditions(String userId, BotNode node) throws BotException {
        JSONArray sections = node.getSections();
        for (int i = 0; i < sections.length(); i++) {
            JSONArray conditions = sections.getJSONObject(i).optJSONArray("condition");
            for (int c = 0; conditions != null && c < conditions.length(); c++) {
                JSONObject condition = conditions.getJSONObject(c);
                if ("java".equals(condition.optString("type"))) {
                    JSONObject result = subRoutine(condition.optString("value")).nodeValidator(memory, state, userId, node.getName(), node.getKey(),
                            node.getFallback(), key(condition.optString("fallback")), node.getNextNode());
                    if (result != null && result.has("forward")) {
                        return key(result.getString("forward"));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Adds the node's sections as messages; true when the node waits for an answer. A dynamic
     * section that forwards elsewhere puts the node to go to into forward.
     */
    private boolean render(String userId, BotNode node, JSONArray messages, JSONObject forward) throws BotException {
        boolean asks = false;
        JSONArray sections = node.getSections();
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            String type = section.optString("type");
            if ("text".equals(type)) {
                messages.put(new JSONObject().put("type", "text").put("text", section.optString("text")));
            } else if ("single".equals(type)) {
                messages.put(new JSONObject().put("type", "input").put("inputType", "single").put("title", section.optString("title"))
                        .put("options", section.optJSONArray("options") != null ? section.getJSONArray("options") : new JSONArray()));
                asks = true;
            } else if ("dynamic".equals(type)) {
                if (dynaOptions != null) {
                    String variable = section.optString("variable");
                    JSONObject dynamic = dynaOptions.getDynamicSections(userId, memory, state, variable);
                    addReply(messages, dynamic);
                    if (dynamic != null && dynamic.has("forward")) {
                        forward.put("forward", dynamic.getString("forward"));
                        return false;
                    }
                    if (dynamic != null && dynamic.has("options")) {
                        messages.put(new JSONObject().put("type", "input").put("inputType", "single")
                                .put("title", dynaOptions.getTitle(userId, memory, state, variable)).put("options", dynamic.getJSONArray("options")));
                    }
                }
                asks = true;
            } else {
                messages.put(new JSONObject().put("type", "input").put("inputType", "text").put("text", section.optString("text")));
                asks = true;
            }
        }
        return asks;
    }

    private static void addReply(JSONArray messages, JSONObject reply) {
        if (reply == null) {
            return;
        }
        if (reply.has("list")) {
            JSONObject message = new JSONObject().put("type", "text").put("text", reply.optString("text", "")).put("list", reply.getJSONArray("list"));
            if (reply.has("action_status")) {
                message.put("action_status", reply.get("action_status"));
            }
            messages.put(message);
        } else if (reply.has("text")) {
            messages.put(new JSONObject().put("type", "text").put("text", reply.getString("text")));
        }
    }

    /** The id of the option whose id or text is the answer; else the answer itself. */
    private static String optionId(JSONObject section, String answer) {
        JSONArray options = section.optJSONArray("options");
        for (int i = 0; options != null && i < options.length(); i++) {
            JSONObject option = options.getJSONObject(i);
            if (answer.equals(option.optString("id")) || answer.equalsIgnoreCase(option.optString("text"))) {
                return option.optString("id");
            }
        }
        return answer;
    }

    private BotSubRoutine subRoutine(String name) throws BotException {
        BotSubRoutine subRoutine = subRoutines.get(name);
        if (subRoutine == null) {
            throw new BotException("No subroutine " + name);
        }
        return subRoutine;
    }

    /** A node reference as "botId:::nodeId". */
    private String key(String node) {
        if (node == null || node.isEmpty()) {
            return null;
        }
        return node.contains(":::") ? node : flow.getBotId() + ":::" + node;
    }
}
