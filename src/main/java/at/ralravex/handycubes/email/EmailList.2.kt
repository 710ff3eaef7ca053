package at.ralravex.handycubes.email

import at.ralravex.handycubes.base.DataObject
import at.ralravex.handycubes.base.DataObject.Property

/**
 * Builds the request object for a single email by id; each Property names a field to fetch, and
 * nested properties pick the sub-fields to return.
 */
fun  getDataObjectforEmail(id:Long):DataObject{
    val dataobject = DataObject()
    dataobject.id=id
    dataobject.properties.add(Property("Label"))
    dataobject.properties.add(Property("BodyText"))
    dataobject.properties.add(Property("BodyHtml"))
    dataobject.properties.add(Property("BodyHtmlWithEmbeddedImages"))
    dataobject.properties.add(Property("Description"))
    dataobject.properties.add(Property("SentTime"))
    dataobject.properties.add(Property("ReceivedTime"))
    // From and ReplyTo carry only Email and Name, while Recipients also carries AddressType.
    val from = Property("From")
    from.properties.add(Property("Email"))
    from.properties.add(Property("Name"))
    dataobject.properties.add(from)
    var replyto = Property("ReplyTo")
    replyto.properties.add(Property("Email"))
    replyto.properties.add(Property("Name"))
    dataobject.properties.add(replyto)
    var recipients = Property("Recipients")
    recipients.properties.add(Property("Email"))
    recipients.properties.add(Property("Name"))
    recipients.properties.add(Property("AddressType"))
    dataobject.properties.add(recipients)
    var attachments = Property("Attachments")
    attachments.properties.add(Property("Document.ID"))
    attachments.properties.add(Property("Document.Label"))
    attachments.properties.add(Property("Document.Extension"))
    attachments.properties.add(Property("Document.SizeKB"))
    dataobject.properties.add(attachments)
    // Each connected object comes back with its ID, type, TypeLabel, Label and Extension.
    var reverseconnections = Property("ReverseConnectedObjects")
    reverseconnections.properties.add(Property("ID"))
    reverseconnections.properties.add(Property("type"))
    reverseconnections.properties.add(Property("TypeLabel"))
    reverseconnections.properties.add(Property("Label"))
    reverseconnections.properties.add(Property("Extension"))
    dataobject.properties.add(reverseconnections)
    return dataobject
}
