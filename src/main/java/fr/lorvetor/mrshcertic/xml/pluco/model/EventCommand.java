package fr.lorvetor.mrshcertic.xml.pluco.model;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes a command related to a event. 
 */
public class EventCommand {
    
    /**
     * Each event type maps to the property key read in buildCommandsFromProperties.
     */
    public enum CommandType{
        ON_INSERT("onInsert"),
        ON_DELETE("onDelete"),
        ON_UPDATE("onUpdate");
        
        private final String property;
        
        CommandType(String property){
            this.property = property;
        }
    }
    public static final String COMMAND_PARAMETERS_PROPERTY_STRING = "parameters";
    
    private static Logger logger = LoggerManager.getLogger();
    
    /**
     * The name of the commande class.
     */
    private final String className;
    
    /**
     * Command parameters
     */
    private final String onExecuteParameters;
    
    /**
     * Builds an EventCommand
     * @param className the command class name
     * @param onExecuteParameters the command parameters
     */
    public EventCommand(String className,String onExecuteParameters){
        this.className = className;
        this.onExecuteParameters = onExecuteParameters;
    }
    
    /**
     * Returns the command class name.
     * @return the command class name.
     */
    public String getClassName(){
        return this.className;
    }
    
    /**
     * Returns the execute parameters.
     * @return the execute parameters.
     */
    public String getOnExecuteParameters(){
        return this.onExecuteParameters;
    }
    
    /**
     * Builds all the command corresponding to the properties.
     * @param properties the properties
     * @return a map with commands
     */
    public static Map<CommandType, EventCommand> buildCommandsFromProperties(
            TocableResourceProperties properties){
        // This is a HashMap, so iteration order does not follow the enum order.
        Map<CommandType, EventCommand> commands = new HashMap<>();
        for(CommandType cmd : CommandType.values()){
            // A command is built only when the event key exists. Its parameters come from
            // "<key>.parameters", defaulting to "", for example onInsert and onInsert.parameters.
            // Absent events have no entry.
            if(properties.getProperty(cmd.property, null)!=null){
                commands.put(
                        cmd, 
                        new EventCommand(properties.getProperty(cmd.property), 
                                properties.getProperty(cmd.property +"."+ COMMAND_PARAMETERS_PROPERTY_STRING, ""))
                );
            }
        }
        return commands;
        
        
    }
    
    
    
    
    @Override
    public String toString(){
        return "EVENT COMMAND = "+ this.className +" / "+this.onExecuteParameters;
    }
    
    
}
